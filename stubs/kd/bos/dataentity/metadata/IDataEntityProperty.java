/*
 * Stand-in for the platform, which can't be had here: a property of an entity's metadata.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
