/*
 * Declares storage of updated_at strings keyed by table name. It covers insert, update of
 * updated_at by table name, and delete by entity, by table name or of every row. Reads come as a
 * blocking value, a list, or an RxJava Single.
 */
package com.galsario.aluma.database.dao.general_info;

import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;

import io.reactivex.Single;

import java.util.List;

public interface DataUpdateTimestampsDao {

    public void addEntity(DataUpdateTimestampEntity dataUpdateTimestampEntity);

    public void deleteEntity(DataUpdateTimestampEntity... dataUpdateTimestampEntities);

    public void editEntity(String table_name, String updated_at);

    public void deleteEntities();

    public int  deleteDataTimestampEntity(String table_name);

    public List<DataUpdateTimestampEntity> getEntities();

    public DataUpdateTimestampEntity getEntity(String table_name);

    public Single<DataUpdateTimestampEntity> getUpdatedAtField(String table_name);
}
