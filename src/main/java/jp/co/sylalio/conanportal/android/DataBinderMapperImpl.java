/*
 * Supplies the app module's data-binding mapper. Its layout-id table is empty, and
 * collectDependencies returns the base-adapters mapper plus one library mapper, so binding lookups
 * can go through those mappers.
 */
package jp.co.sylalio.conanportal.android;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper
{
	private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(0);

	public DataBinderMapperImpl()
	{
	}

	@Override
	public List<DataBinderMapper> collectDependencies() {
		ArrayList<DataBinderMapper> arraylist = new ArrayList<DataBinderMapper>(2);
		arraylist.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		arraylist.add(new jp.co.obraria.android.movieplayerlib.DataBinderMapperImpl());
		return arraylist;
	}
}
