/*
 * Declares how crisis-center records are written and read: one insert, a blocking list read, and a
 * LiveData list for observers.
 */
package com.galsario.aluma.database.dao.general_info;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;

import java.util.List;

public interface CrisisCentersDao {

    void addCenter(CrisisCentersEntity center);

    public List<CrisisCentersEntity> getCenters();

    public LiveData<List<CrisisCentersEntity>> getLiveDataCenters();
}
