/*
 * Adds the failure status code 2 to RespConstant's response codes.
 */
package com.aldelin.message;

import com.aldelin.messagecenter.api.RespConstant;

public class RespStatusConstant extends RespConstant {
    public static final Integer STATUS_FAILED = 2;

}
