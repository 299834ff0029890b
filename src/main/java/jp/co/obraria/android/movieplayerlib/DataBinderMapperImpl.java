/*
 * Data binding mapper for this module that lists the base adapters mapper as its one dependency,
 * for the data binding framework to consult.
 */
package jp.co.obraria.android.movieplayerlib;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public List collectDependencies() {
        ArrayList result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static final SparseIntArray emptyArray = new SparseIntArray(0);

}
