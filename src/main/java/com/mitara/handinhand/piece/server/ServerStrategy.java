package com.mitara.handinhand.piece.server;

import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IStrategy;

/**
 *
 * A server side engine is to grab data used for layout either from local assets or cloud server.<br>
 *
 * Concrete class provide xml file for parsing.<br>
 *
 * If Engine is fail to grab xml file content, an empty string or NULL will be returned.
 */

public interface ServerStrategy extends IStrategy<String, IRequest> {

}
