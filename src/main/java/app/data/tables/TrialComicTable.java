/*
 * Maps trial_comic rows to TrialData using the shared comic column layout of ComicBaseTable.
 */
package app.data.tables;

import jp.co.obraria.android.comicviewer.model.TrialData;

public class TrialComicTable
	extends ComicBaseTable<TrialData>
{
	@Override
	public String getTableName() {
		return "trial_comic";
	};
	
	@Override
	TrialData createEntity() {
		return new TrialData();
	}
}
