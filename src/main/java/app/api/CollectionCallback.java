/*
 * Marks a result callback that receives a collection of SimpleEntity.
 */
package app.api;

import app.model.SimpleEntity;

import java.util.Collection;

import app.binder.ResultCallback2;

abstract class CollectionCallback implements ResultCallback2<Collection<SimpleEntity>> {
}
