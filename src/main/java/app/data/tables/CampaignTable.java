/*
 * Maps campaign rows to CampaignData, reusing the shared comic column layout of ComicBaseTable.
 */
package app.data.tables;

import jp.co.obraria.android.comicviewer.model.CampaignData;

public class CampaignTable
	extends ComicBaseTable<CampaignData>
{
	@Override
	public String getTableName() {
		return "campaign";
	}

	@Override
	CampaignData createEntity() {
		return new CampaignData();
	}
}
