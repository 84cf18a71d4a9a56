/*
 * Abstract base that joins the get, insert, update and delete DAO contracts for filter F, model M
 * and id I. Each override calls the inherited default, so a subclass implements only batchGet,
 * batchInsert, batchUpdate and batchDelete.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;

/**
 * Basic model API
 */
@Deprecated
public abstract class CommonModelDao<F, M, I> implements GetModelDao<F, M>,
        DeleteModelDao<I>, InsertModelDao<M, I>, UpdateModelDao<M> {

    @Override
    public int delete(I i) throws DataException {
        return DeleteModelDao.super.delete(i);
    }

    @Override
    public M get(F f) throws DataException {
        return GetModelDao.super.get(f);
    }

    @Override
    public I insert(M m) throws DataException {
        return InsertModelDao.super.insert(m);
    }

    @Override
    public int update(M m) throws DataException {
        return UpdateModelDao.super.update(m);
    }
}
