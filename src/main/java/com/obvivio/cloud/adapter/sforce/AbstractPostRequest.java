/*
 * Base for requests sent as HTTP POST: it adds one hook, configurePost, on top of the inherited
 * response reading, and each subclass uses it to fill in the request body or form fields.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Abstract base class for {@link PostMethod} operations.
 */
abstract class AbstractPostRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    AbstractPostRequest(FaultTranslator faultTranslator)
    {
        super(faultTranslator);
    }

    abstract void configurePost(PostMethod post) throws AdapterException;
}
