package com.brivavex.rcs.core.ims.xml.resourcelists;

/**
 * A member of a resource list: an entry, or a reference to another list.
 */
public interface ResourceListItem extends ResourceListElement {

}
