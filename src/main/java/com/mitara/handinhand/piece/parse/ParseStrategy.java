package com.mitara.handinhand.piece.parse;

import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.base.IStrategy;

/**
 * Parse XML content and put the content to IParse.
 */

public interface ParseStrategy extends IStrategy<IResult, String> {

}
