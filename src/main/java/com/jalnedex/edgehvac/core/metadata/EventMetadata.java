/*
 * Event entry whose payload shape is described by a MetaDataType.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface EventMetadata extends Metadata, Jsonable {

    MetaDataType getMetaDataType();
}
