package com.brivavex.rcs.core.ims.xml.resourcelists;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A child of a resource list (RFC 4826), whose element tag is written by the list.
 */
public interface ResourceListElement extends XmlSerializable {

}
