/*
 * Maps episode rows to EpisodeData using the shared comic column layout of ComicBaseTable.
 */
package app.data.tables;

import jp.co.obraria.android.comicviewer.model.EpisodeData;

public class EpisodeTable
	extends ComicBaseTable<EpisodeData>
{
	@Override
	public String getTableName() {
		return "episode";
	}
	
	@Override
	EpisodeData createEntity() {
		return new EpisodeData();
	}
}
