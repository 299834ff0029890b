package comicloader;

import app.api.error.ApiSchemeException;
import jp.co.obraria.android.comicviewer.model.ComicData;

/**
 * Downloads a comic's zip file to its cache path; temp marks a trial comic, which is not kept.
 */
public interface FileComicJob {
    void start(ComicData comic, boolean temp) throws ApiSchemeException;
}
