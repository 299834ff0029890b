package comicloader;

import app.api.error.ApiSchemeException;
import jp.co.obraria.android.comicviewer.model.ComicData;

/**
 * Downloads an episode's zip to its cache path.
 */
public interface StreamComicJob {
    void start(ComicData comic) throws ApiSchemeException;
}
