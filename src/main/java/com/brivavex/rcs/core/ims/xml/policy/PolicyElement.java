package com.brivavex.rcs.core.ims.xml.policy;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * Base type of the identity, sphere and validity conditions.
 */
public abstract class PolicyElement implements XmlSerializable {

}
