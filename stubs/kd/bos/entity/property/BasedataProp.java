/*
 * Stand-in for the platform, which can't be had here: a property type of an entity's metadata.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
}
