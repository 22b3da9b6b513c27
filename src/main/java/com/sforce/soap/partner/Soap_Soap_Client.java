/*
 * Resolves a WSDL location, builds one Soap port from it, and then calls 34 of that port's
 * operations in a fixed order, printing each outcome to standard output. main reads an optional
 * first argument as a file path or URL, falling back to SforceService.WSDL_LOCATION, and passes
 * that location with SERVICE_NAME to the SforceService constructor. Each brace block then declares
 * its own arguments, calls one port method, prints the result, prints any DebuggingInfo holder,
 * and turns the faults it lists into printed messages. Arguments are null, empty strings or false,
 * apart from fresh holders. No block reads another block's values, so the port is the only state
 * they share, and unless an uncaught exception escapes first the run ends with System.exit(0).
 */
package com.sforce.soap.partner;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Final, with a private constructor, so the class holds only the static entry point and its
 * constant and cannot be subclassed or created from outside.
 */
public final class Soap_Soap_Client {

    /**
     * Namespace plus local name handed to the SforceService constructor together with the WSDL
     * location; changing either part changes which service the constructor is asked to bind, while
     * the WSDL location can still be swapped through the command-line argument.
     */
    private static final QName SERVICE_NAME = new QName("urn:partner.soap.sforce.com", "SforceService");

    /**
     * Empty and private; nothing in the class creates an instance, because main is static and
     * needs none.
     */
    private Soap_Soap_Client() {
    }

    /**
     * Runs every call on the calling thread, one after another, so output appears in block order.
     * Because main declares throws Exception, anything a block does not catch ends main at that
     * point, skipping the remaining blocks and the System.exit call.
     */
    public static void main(String args[]) throws Exception { 
        // An optional first argument overrides the WSDL location, as a file path or a URL.
        URL wsdlURL = SforceService.WSDL_LOCATION; 
        // The null test matters only when main is called directly from code with a null element;
        // the launcher never passes null. An empty first argument is treated like no argument and
        // leaves the default in place.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) {
            // The File object is only used for the existence test and for conversion; creating it
            // touches nothing on disk.
            File wsdlFile = new File(args[0]);
            try {
                // The file test comes first, so an argument naming an existing file is read as a
                // local path even if the same text would also parse as a URL; only text with no
                // file behind it is tried as a URL.
                if (wsdlFile.exists()) {
                    // File.toURI builds an absolute file URI and escapes characters such as
                    // spaces, so a relative path like a bare file name is resolved against the
                    // working directory before conversion.
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    // A URL needs a protocol the platform knows. For example, the argument
                    // missing.wsdl with no such file has no protocol, so this constructor throws
                    // MalformedURLException and the catch below leaves wsdlURL at the default.
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // The stack trace goes to standard error and the run carries on with the default
                // location, so a mistyped argument shows up only in that trace and not as a failed
                // exit.
                e.printStackTrace();
            }
        }      
      
        // Whatever location was settled on above is read here; a bad or unreachable default
        // location surfaces at this point, before any block runs.
        SforceService ss = new SforceService(wsdlURL, SERVICE_NAME);
        // Only this port object crosses from one block to the next; every later block calls it,
        // and none of them hands results to another.
        Soap port = ss.getSoap();  
        
        { System.out.println("Invoking merge...");
            // Each brace pair opens its own scope, so these prefixed locals end with the block,
            // and a block can be moved or removed without breaking the others. For merge the
            // request list and all ten header arguments start as null.
            java.util.List _merge_mergeRequest = null;
            com.sforce.soap.partner.SessionHeader _merge_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _merge_callOptions = null;
            com.sforce.soap.partner.AssignmentRuleHeader _merge_assignmentRuleHeader = null;
            com.sforce.soap.partner.MruHeader _merge_mruHeader = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _merge_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _merge_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _merge_streamingEnabledHeader = null;
            com.sforce.soap.partner.DebuggingHeader _merge_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _merge_packageVersionHeader = null;
            com.sforce.soap.partner.EmailHeader _merge_emailHeader = null;
            // A javax.xml.ws.Holder starts with value null and acts as an out parameter; the port
            // can set its value during the call, and the holder is read after the call returns.
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _merge_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // The twelve arguments are positional, so their order must track the merge
                // signature; the typed locals let the compiler reject a header of the wrong type
                // in a slot.
                java.util.List _merge__return = port.merge(_merge_mergeRequest,_merge_sessionHeader,_merge_callOptions,_merge_assignmentRuleHeader,_merge_mruHeader,_merge_allowFieldTruncationHeader,_merge_disableFeedTrackingHeader,_merge_streamingEnabledHeader,_merge_debuggingHeader,_merge_packageVersionHeader,_merge_emailHeader,_merge_debuggingInfo);
                // String concatenation goes through String.valueOf, so a null list prints as
                // merge.result=null and a non-null one prints through the list's own toString.
                System.out.println("merge.result=" + _merge__return);
                // Printed only after merge returns normally; when a fault is caught, neither the
                // result nor the holder value is shown for this call.
                System.out.println("merge._merge_debuggingInfo=" + _merge_debuggingInfo.value);
            } catch (InvalidFieldFault ee) {
                // Each catch prints a literal label followed by the fault itself, so if a catch
                // type is renamed, its label text has to be edited by hand to match.
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                // Throwable.toString gives the class name, followed by a colon and the message
                // when the message is non-null, so the fault type appears twice in the output.
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                // Only the four fault types listed for merge are handled; any other exception
                // thrown by the call, including unchecked ones, propagates out of main and stops
                // the run here.
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking getUserInfo...");
            // getUserInfo takes only the two headers every other session-based call also takes,
            // and both are null.
            com.sforce.soap.partner.SessionHeader _getUserInfo_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _getUserInfo_callOptions = null;
            try {
                // The result type differs per operation, but printing works the same way through
                // String.valueOf.
                com.sforce.soap.partner.GetUserInfoResult _getUserInfo__return = port.getUserInfo(_getUserInfo_sessionHeader,_getUserInfo_callOptions);
                System.out.println("getUserInfo.result=" + _getUserInfo__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeSoftphoneLayout...");
            // describeSoftphoneLayout adds a PackageVersionHeader to the common pair; all three
            // are null.
            com.sforce.soap.partner.SessionHeader _describeSoftphoneLayout_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeSoftphoneLayout_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeSoftphoneLayout_packageVersionHeader = null;
            try {
                // Only UnexpectedErrorFault is caught for this call, so any other fault type it
                // might raise would end main.
                com.sforce.soap.partner.DescribeSoftphoneLayoutResult _describeSoftphoneLayout__return = port.describeSoftphoneLayout(_describeSoftphoneLayout_sessionHeader,_describeSoftphoneLayout_callOptions,_describeSoftphoneLayout_packageVersionHeader);
                System.out.println("describeSoftphoneLayout.result=" + _describeSoftphoneLayout__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking update...");
            // update passes the same headers as merge plus an AllOrNoneHeader, and an
            // OwnerChangeOptions value after the EmailHeader; the object list itself is null.
            java.util.List _update_updateObject = null;
            com.sforce.soap.partner.SessionHeader _update_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _update_callOptions = null;
            com.sforce.soap.partner.AssignmentRuleHeader _update_assignmentRuleHeader = null;
            com.sforce.soap.partner.MruHeader _update_mruHeader = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _update_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _update_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _update_streamingEnabledHeader = null;
            com.sforce.soap.partner.AllOrNoneHeader _update_allOrNoneHeader = null;
            com.sforce.soap.partner.DebuggingHeader _update_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _update_packageVersionHeader = null;
            com.sforce.soap.partner.EmailHeader _update_emailHeader = null;
            com.sforce.soap.partner.OwnerChangeOptions _update_ownerChangeOptions = null;
            // A separate holder per block means one block's debugging value can never show up in
            // another block's output.
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _update_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Fourteen positional arguments; AllOrNoneHeader sits between
                // StreamingEnabledHeader and DebuggingHeader here, unlike in merge, so copying
                // argument lists between blocks needs care.
                java.util.List _update__return = port.update(_update_updateObject,_update_sessionHeader,_update_callOptions,_update_assignmentRuleHeader,_update_mruHeader,_update_allowFieldTruncationHeader,_update_disableFeedTrackingHeader,_update_streamingEnabledHeader,_update_allOrNoneHeader,_update_debuggingHeader,_update_packageVersionHeader,_update_emailHeader,_update_ownerChangeOptions,_update_debuggingInfo);
                System.out.println("update.result=" + _update__return);
                // Read after the call, when the port has had its chance to set the holder; still
                // null prints as null.
                System.out.println("update._update_debuggingInfo=" + _update_debuggingInfo.value);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking setPassword...");
            // Both the user id and the new password are empty strings rather than null, so the
            // call sends empty values for these two parameters.
            java.lang.String _setPassword_userId = "";
            java.lang.String _setPassword_password = "";
            com.sforce.soap.partner.SessionHeader _setPassword_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _setPassword_callOptions = null;
            try {
                // The SetPasswordResult is printed and then dropped; nothing later in main looks
                // at it.
                com.sforce.soap.partner.SetPasswordResult _setPassword__return = port.setPassword(_setPassword_userId,_setPassword_password,_setPassword_sessionHeader,_setPassword_callOptions);
                System.out.println("setPassword.result=" + _setPassword__return);
            } catch (InvalidNewPasswordFault ee) {
                System.out.println("Expected exception: InvalidNewPasswordFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking logout...");
            // logout gets the same two null headers as getUserInfo and runs before login in this
            // sequence, because blocks follow a fixed order and do not depend on each other's
            // results.
            com.sforce.soap.partner.SessionHeader _logout_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _logout_callOptions = null;
            try {
                // logout returns nothing, so on success this block prints only its Invoking line.
                port.logout(_logout_sessionHeader,_logout_callOptions);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking retrieve...");
            // The field list and object type are empty strings while the id list is null, so
            // retrieve receives two empty values and one missing one.
            java.lang.String _retrieve_fieldList = "";
            java.lang.String _retrieve_sObjectType = "";
            java.util.List _retrieve_ids = null;
            com.sforce.soap.partner.SessionHeader _retrieve_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _retrieve_callOptions = null;
            com.sforce.soap.partner.QueryOptions _retrieve_queryOptions = null;
            com.sforce.soap.partner.MruHeader _retrieve_mruHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _retrieve_packageVersionHeader = null;
            try {
                // Eight positional arguments; QueryOptions, MruHeader and PackageVersionHeader
                // follow the common pair in that order.
                java.util.List _retrieve__return = port.retrieve(_retrieve_fieldList,_retrieve_sObjectType,_retrieve_ids,_retrieve_sessionHeader,_retrieve_callOptions,_retrieve_queryOptions,_retrieve_mruHeader,_retrieve_packageVersionHeader);
                System.out.println("retrieve.result=" + _retrieve__return);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (MalformedQueryFault ee) {
                System.out.println("Expected exception: MalformedQueryFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking queryAll...");
            // queryAll takes one query string, empty here, plus three null option headers.
            java.lang.String _queryAll_queryString = "";
            com.sforce.soap.partner.SessionHeader _queryAll_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _queryAll_callOptions = null;
            com.sforce.soap.partner.QueryOptions _queryAll_queryOptions = null;
            try {
                // The QueryResult is printed, not paged, so no follow-up queryMore is made from
                // it; the queryMore block below uses its own empty locator.
                com.sforce.soap.partner.QueryResult _queryAll__return = port.queryAll(_queryAll_queryString,_queryAll_sessionHeader,_queryAll_callOptions,_queryAll_queryOptions);
                System.out.println("queryAll.result=" + _queryAll__return);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (MalformedQueryFault ee) {
                System.out.println("Expected exception: MalformedQueryFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidQueryLocatorFault ee) {
                // InvalidQueryLocatorFault is caught last, after UnexpectedErrorFault, in both
                // queryAll and query.
                System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking getUpdated...");
            // The object type is an empty string, and both XMLGregorianCalendar bounds below are
            // null, so no date range is supplied.
            java.lang.String _getUpdated_sObjectType = "";
            javax.xml.datatype.XMLGregorianCalendar _getUpdated_startDate = null;
            javax.xml.datatype.XMLGregorianCalendar _getUpdated_endDate = null;
            com.sforce.soap.partner.SessionHeader _getUpdated_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _getUpdated_callOptions = null;
            try {
                // Five positional arguments; startDate must come before endDate, and both share a
                // type, so the compiler cannot catch a swap of the two.
                com.sforce.soap.partner.GetUpdatedResult _getUpdated__return = port.getUpdated(_getUpdated_sObjectType,_getUpdated_startDate,_getUpdated_endDate,_getUpdated_sessionHeader,_getUpdated_callOptions);
                System.out.println("getUpdated.result=" + _getUpdated__return);
            } catch (InvalidSObjectFault ee) {
                // Only InvalidSObjectFault and UnexpectedErrorFault are handled for getUpdated.
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking undelete...");
            // undelete receives a null id list and null headers, and unlike merge it takes no
            // AssignmentRuleHeader, MruHeader or EmailHeader.
            java.util.List _undelete_undeleteIds = null;
            com.sforce.soap.partner.SessionHeader _undelete_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _undelete_callOptions = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _undelete_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _undelete_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _undelete_streamingEnabledHeader = null;
            com.sforce.soap.partner.AllOrNoneHeader _undelete_allOrNoneHeader = null;
            com.sforce.soap.partner.DebuggingHeader _undelete_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _undelete_packageVersionHeader = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _undelete_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Ten arguments ending in the holder; the holder is always the last argument in
                // every call that takes one here.
                java.util.List _undelete__return = port.undelete(_undelete_undeleteIds,_undelete_sessionHeader,_undelete_callOptions,_undelete_allowFieldTruncationHeader,_undelete_disableFeedTrackingHeader,_undelete_streamingEnabledHeader,_undelete_allOrNoneHeader,_undelete_debuggingHeader,_undelete_packageVersionHeader,_undelete_debuggingInfo);
                System.out.println("undelete.result=" + _undelete__return);
                System.out.println("undelete._undelete_debuggingInfo=" + _undelete_debuggingInfo.value);
            } catch (UnexpectedErrorFault ee) {
                // Only UnexpectedErrorFault is caught for undelete, so a narrower fault would end
                // main.
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking create...");
            // create takes the same headers as update minus OwnerChangeOptions; the record list is
            // null.
            java.util.List _create_sObjects = null;
            com.sforce.soap.partner.SessionHeader _create_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _create_callOptions = null;
            com.sforce.soap.partner.AssignmentRuleHeader _create_assignmentRuleHeader = null;
            com.sforce.soap.partner.MruHeader _create_mruHeader = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _create_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _create_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _create_streamingEnabledHeader = null;
            com.sforce.soap.partner.AllOrNoneHeader _create_allOrNoneHeader = null;
            com.sforce.soap.partner.DebuggingHeader _create_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _create_packageVersionHeader = null;
            com.sforce.soap.partner.EmailHeader _create_emailHeader = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _create_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Thirteen positional arguments; the holder is created fresh just above and read
                // only on success.
                java.util.List _create__return = port.create(_create_sObjects,_create_sessionHeader,_create_callOptions,_create_assignmentRuleHeader,_create_mruHeader,_create_allowFieldTruncationHeader,_create_disableFeedTrackingHeader,_create_streamingEnabledHeader,_create_allOrNoneHeader,_create_debuggingHeader,_create_packageVersionHeader,_create_emailHeader,_create_debuggingInfo);
                System.out.println("create.result=" + _create__return);
                System.out.println("create._create_debuggingInfo=" + _create_debuggingInfo.value);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking sendEmail...");
            // sendEmail gets a null message list and the two common null headers.
            java.util.List _sendEmail_messages = null;
            com.sforce.soap.partner.SessionHeader _sendEmail_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _sendEmail_callOptions = null;
            try {
                // Returns a list that is printed as a whole; individual entries are not inspected.
                java.util.List _sendEmail__return = port.sendEmail(_sendEmail_messages,_sendEmail_sessionHeader,_sendEmail_callOptions);
                System.out.println("sendEmail.result=" + _sendEmail__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking search...");
            // The search string is empty, so the call sends an empty value rather than omitting
            // the parameter.
            java.lang.String _search_searchString = "";
            com.sforce.soap.partner.SessionHeader _search_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _search_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _search_packageVersionHeader = null;
            try {
                // Four arguments: the string, then SessionHeader, CallOptions and
                // PackageVersionHeader.
                com.sforce.soap.partner.SearchResult _search__return = port.search(_search_searchString,_search_sessionHeader,_search_callOptions,_search_packageVersionHeader);
                System.out.println("search.result=" + _search__return);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            } catch (MalformedSearchFault ee) {
                // MalformedSearchFault is caught after UnexpectedErrorFault and appears only in
                // this block.
                System.out.println("Expected exception: MalformedSearchFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking query...");
            // query passes an empty query string plus four null headers, including an MruHeader
            // that queryAll does not take.
            java.lang.String _query_queryString = "";
            com.sforce.soap.partner.SessionHeader _query_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _query_callOptions = null;
            com.sforce.soap.partner.QueryOptions _query_queryOptions = null;
            com.sforce.soap.partner.MruHeader _query_mruHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _query_packageVersionHeader = null;
            try {
                // Six positional arguments; QueryOptions precedes MruHeader, which precedes
                // PackageVersionHeader.
                com.sforce.soap.partner.QueryResult _query__return = port.query(_query_queryString,_query_sessionHeader,_query_callOptions,_query_queryOptions,_query_mruHeader,_query_packageVersionHeader);
                System.out.println("query.result=" + _query__return);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (MalformedQueryFault ee) {
                System.out.println("Expected exception: MalformedQueryFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidQueryLocatorFault ee) {
                System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking getDeleted...");
            // getDeleted uses the same argument shapes as getUpdated: an empty object type, two
            // null dates and two null headers.
            java.lang.String _getDeleted_sObjectType = "";
            javax.xml.datatype.XMLGregorianCalendar _getDeleted_startDate = null;
            javax.xml.datatype.XMLGregorianCalendar _getDeleted_endDate = null;
            com.sforce.soap.partner.SessionHeader _getDeleted_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _getDeleted_callOptions = null;
            try {
                // Start and end dates share one type, so their order is checked by position only,
                // as in getUpdated.
                com.sforce.soap.partner.GetDeletedResult _getDeleted__return = port.getDeleted(_getDeleted_sObjectType,_getDeleted_startDate,_getDeleted_endDate,_getDeleted_sessionHeader,_getDeleted_callOptions);
                System.out.println("getDeleted.result=" + _getDeleted__return);
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeSearchScopeOrder...");
            // The three nulls are positional, so they must keep matching the parameter order of
            // describeSearchScopeOrder.
            try {
                // Literal null fits any reference parameter, so this line keeps compiling if a
                // header's type changes, but breaks if a parameter becomes primitive or the count
                // changes.
                java.util.List _describeSearchScopeOrder__return = port.describeSearchScopeOrder(null,null,null);
                System.out.println("describeSearchScopeOrder.result=" + _describeSearchScopeOrder__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking process...");
            // process gets a null request list and the same five headers as convertLead, all null.
            java.util.List _process_processRequest = null;
            com.sforce.soap.partner.SessionHeader _process_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _process_callOptions = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _process_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _process_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _process_streamingEnabledHeader = null;
            com.sforce.soap.partner.DebuggingHeader _process_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _process_packageVersionHeader = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _process_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Nine arguments with the holder last; its value is printed only when the call
                // returns normally.
                java.util.List _process__return = port.process(_process_processRequest,_process_sessionHeader,_process_callOptions,_process_allowFieldTruncationHeader,_process_disableFeedTrackingHeader,_process_streamingEnabledHeader,_process_debuggingHeader,_process_packageVersionHeader,_process_debuggingInfo);
                System.out.println("process.result=" + _process__return);
                System.out.println("process._process_debuggingInfo=" + _process_debuggingInfo.value);
            } catch (InvalidIdFault ee) {
                // InvalidIdFault is caught before UnexpectedErrorFault, as in every block that
                // lists both.
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeDataCategoryGroupStructures...");
            // The pair list is null and the flag below is a primitive, so it must be a real
            // boolean; false is the value sent.
            java.util.List _describeDataCategoryGroupStructures_pairs = null;
            boolean _describeDataCategoryGroupStructures_topCategoriesOnly = false;
            com.sforce.soap.partner.SessionHeader _describeDataCategoryGroupStructures_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeDataCategoryGroupStructures_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeDataCategoryGroupStructures_packageVersionHeader = null;
            com.sforce.soap.partner.LocaleOptions _describeDataCategoryGroupStructures_localeOptions = null;
            try {
                // Six positional arguments; the list comes first, the boolean second, and
                // LocaleOptions last.
                java.util.List _describeDataCategoryGroupStructures__return = port.describeDataCategoryGroupStructures(_describeDataCategoryGroupStructures_pairs,_describeDataCategoryGroupStructures_topCategoriesOnly,_describeDataCategoryGroupStructures_sessionHeader,_describeDataCategoryGroupStructures_callOptions,_describeDataCategoryGroupStructures_packageVersionHeader,_describeDataCategoryGroupStructures_localeOptions);
                System.out.println("describeDataCategoryGroupStructures.result=" + _describeDataCategoryGroupStructures__return);
            } catch (InvalidSObjectFault ee) {
                // Handles the same two faults as describeSObject and describeDataCategoryGroups.
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking resetPassword...");
            // An empty user id and three null headers, including an EmailHeader not passed to
            // setPassword.
            java.lang.String _resetPassword_userId = "";
            com.sforce.soap.partner.SessionHeader _resetPassword_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _resetPassword_callOptions = null;
            com.sforce.soap.partner.EmailHeader _resetPassword_emailHeader = null;
            try {
                // The ResetPasswordResult is printed and then dropped; nothing later reads it.
                com.sforce.soap.partner.ResetPasswordResult _resetPassword__return = port.resetPassword(_resetPassword_userId,_resetPassword_sessionHeader,_resetPassword_callOptions,_resetPassword_emailHeader);
                System.out.println("resetPassword.result=" + _resetPassword__return);
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeGlobal...");
            // describeGlobal takes only headers, all three null.
            com.sforce.soap.partner.SessionHeader _describeGlobal_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeGlobal_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeGlobal_packageVersionHeader = null;
            try {
                // Prints the DescribeGlobalResult through its toString; no fields are read
                // individually.
                com.sforce.soap.partner.DescribeGlobalResult _describeGlobal__return = port.describeGlobal(_describeGlobal_sessionHeader,_describeGlobal_callOptions,_describeGlobal_packageVersionHeader);
                System.out.println("describeGlobal.result=" + _describeGlobal__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeLayout...");
            // The object type is an empty string and the record type id list is null.
            java.lang.String _describeLayout_sObjectType = "";
            java.util.List _describeLayout_recordTypeIds = null;
            com.sforce.soap.partner.SessionHeader _describeLayout_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeLayout_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeLayout_packageVersionHeader = null;
            try {
                // Five arguments; the String precedes the List, matching the describeLayout
                // parameter order.
                com.sforce.soap.partner.DescribeLayoutResult _describeLayout__return = port.describeLayout(_describeLayout_sObjectType,_describeLayout_recordTypeIds,_describeLayout_sessionHeader,_describeLayout_callOptions,_describeLayout_packageVersionHeader);
                System.out.println("describeLayout.result=" + _describeLayout__return);
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking sendEmailMessage...");
            // Mirrors the sendEmail block argument for argument, only calling sendEmailMessage
            // instead.
            java.util.List _sendEmailMessage_messages = null;
            com.sforce.soap.partner.SessionHeader _sendEmailMessage_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _sendEmailMessage_callOptions = null;
            try {
                java.util.List _sendEmailMessage__return = port.sendEmailMessage(_sendEmailMessage_messages,_sendEmailMessage_sessionHeader,_sendEmailMessage_callOptions);
                System.out.println("sendEmailMessage.result=" + _sendEmailMessage__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeTabs...");
            // describeTabs sends three null headers and returns a list printed whole.
            com.sforce.soap.partner.SessionHeader _describeTabs_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeTabs_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeTabs_packageVersionHeader = null;
            try {
                java.util.List _describeTabs__return = port.describeTabs(_describeTabs_sessionHeader,_describeTabs_callOptions,_describeTabs_packageVersionHeader);
                System.out.println("describeTabs.result=" + _describeTabs__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeDataCategoryGroups...");
            // The first argument is a List, passed as null, unlike describeSObject, whose first
            // argument is a String.
            java.util.List _describeDataCategoryGroups_sObjectType = null;
            com.sforce.soap.partner.SessionHeader _describeDataCategoryGroups_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeDataCategoryGroups_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeDataCategoryGroups_packageVersionHeader = null;
            com.sforce.soap.partner.LocaleOptions _describeDataCategoryGroups_localeOptions = null;
            try {
                java.util.List _describeDataCategoryGroups__return = port.describeDataCategoryGroups(_describeDataCategoryGroups_sObjectType,_describeDataCategoryGroups_sessionHeader,_describeDataCategoryGroups_callOptions,_describeDataCategoryGroups_packageVersionHeader,_describeDataCategoryGroups_localeOptions);
                System.out.println("describeDataCategoryGroups.result=" + _describeDataCategoryGroups__return);
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking getServerTimestamp...");
            // getServerTimestamp takes only the two common headers, both null.
            com.sforce.soap.partner.SessionHeader _getServerTimestamp_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _getServerTimestamp_callOptions = null;
            try {
                com.sforce.soap.partner.GetServerTimestampResult _getServerTimestamp__return = port.getServerTimestamp(_getServerTimestamp_sessionHeader,_getServerTimestamp_callOptions);
                // The result is printed through its toString; no time value is pulled out or
                // compared.
                System.out.println("getServerTimestamp.result=" + _getServerTimestamp__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking invalidateSessions...");
            // invalidateSessions gets a null id list with the two common headers.
            java.util.List _invalidateSessions_sessionIds = null;
            com.sforce.soap.partner.SessionHeader _invalidateSessions_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _invalidateSessions_callOptions = null;
            try {
                java.util.List _invalidateSessions__return = port.invalidateSessions(_invalidateSessions_sessionIds,_invalidateSessions_sessionHeader,_invalidateSessions_callOptions);
                System.out.println("invalidateSessions.result=" + _invalidateSessions__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeSObject...");
            // Like describeSObjects below, but with one String type name, which is empty here.
            java.lang.String _describeSObject_sObjectType = "";
            com.sforce.soap.partner.SessionHeader _describeSObject_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeSObject_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeSObject_packageVersionHeader = null;
            com.sforce.soap.partner.LocaleOptions _describeSObject_localeOptions = null;
            try {
                com.sforce.soap.partner.DescribeSObjectResult _describeSObject__return = port.describeSObject(_describeSObject_sObjectType,_describeSObject_sessionHeader,_describeSObject_callOptions,_describeSObject_packageVersionHeader,_describeSObject_localeOptions);
                System.out.println("describeSObject.result=" + _describeSObject__return);
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking login...");
            // login runs late in the sequence and its LoginResult is only printed; no later block
            // reads it, and every SessionHeader in this file is a fresh null.
            java.lang.String _login_username = "";
            java.lang.String _login_password = "";
            // login takes a LoginScopeHeader in the slot where other calls take a SessionHeader,
            // followed by the usual CallOptions.
            com.sforce.soap.partner.LoginScopeHeader _login_loginScopeHeader = null;
            com.sforce.soap.partner.CallOptions _login_callOptions = null;
            try {
                com.sforce.soap.partner.LoginResult _login__return = port.login(_login_username,_login_password,_login_loginScopeHeader,_login_callOptions);
                System.out.println("login.result=" + _login__return);
            } catch (LoginFault ee) {
                System.out.println("Expected exception: LoginFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking queryMore...");
            // The query locator is an empty string of its own, not a value taken from the query or
            // queryAll blocks.
            java.lang.String _queryMore_queryLocator = "";
            com.sforce.soap.partner.SessionHeader _queryMore_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _queryMore_callOptions = null;
            com.sforce.soap.partner.QueryOptions _queryMore_queryOptions = null;
            try {
                // Four arguments; unlike query, queryMore takes no MruHeader or
                // PackageVersionHeader.
                com.sforce.soap.partner.QueryResult _queryMore__return = port.queryMore(_queryMore_queryLocator,_queryMore_sessionHeader,_queryMore_callOptions,_queryMore_queryOptions);
                System.out.println("queryMore.result=" + _queryMore__return);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (MalformedQueryFault ee) {
                System.out.println("Expected exception: MalformedQueryFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidQueryLocatorFault ee) {
                System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking describeSObjects...");
            // describeSObjects takes a list of types, null here, plus the same three null headers
            // as describeSObject.
            java.util.List _describeSObjects_sObjectType = null;
            com.sforce.soap.partner.SessionHeader _describeSObjects_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _describeSObjects_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _describeSObjects_packageVersionHeader = null;
            com.sforce.soap.partner.LocaleOptions _describeSObjects_localeOptions = null;
            try {
                java.util.List _describeSObjects__return = port.describeSObjects(_describeSObjects_sObjectType,_describeSObjects_sessionHeader,_describeSObjects_callOptions,_describeSObjects_packageVersionHeader,_describeSObjects_localeOptions);
                System.out.println("describeSObjects.result=" + _describeSObjects__return);
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking emptyRecycleBin...");
            // emptyRecycleBin gets a null id list and the two common headers.
            java.util.List _emptyRecycleBin_recordIds = null;
            com.sforce.soap.partner.SessionHeader _emptyRecycleBin_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _emptyRecycleBin_callOptions = null;
            try {
                // The returned list is printed as one value; a null return prints as null.
                java.util.List _emptyRecycleBin__return = port.emptyRecycleBin(_emptyRecycleBin_recordIds,_emptyRecycleBin_sessionHeader,_emptyRecycleBin_callOptions);
                System.out.println("emptyRecycleBin.result=" + _emptyRecycleBin__return);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking upsert...");
            // The external id field name is an empty string and comes before the record list in
            // the upsert signature.
            java.lang.String _upsert_externalIDFieldName = "";
            java.util.List _upsert_sObjects = null;
            com.sforce.soap.partner.SessionHeader _upsert_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _upsert_callOptions = null;
            com.sforce.soap.partner.AssignmentRuleHeader _upsert_assignmentRuleHeader = null;
            com.sforce.soap.partner.MruHeader _upsert_mruHeader = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _upsert_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _upsert_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _upsert_streamingEnabledHeader = null;
            com.sforce.soap.partner.AllOrNoneHeader _upsert_allOrNoneHeader = null;
            com.sforce.soap.partner.DebuggingHeader _upsert_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _upsert_packageVersionHeader = null;
            com.sforce.soap.partner.EmailHeader _upsert_emailHeader = null;
            com.sforce.soap.partner.OwnerChangeOptions _upsert_ownerChangeOptions = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _upsert_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Fifteen positional arguments, the most in the file; the field name and list
                // lead, then the same headers as update, then the holder.
                java.util.List _upsert__return = port.upsert(_upsert_externalIDFieldName,_upsert_sObjects,_upsert_sessionHeader,_upsert_callOptions,_upsert_assignmentRuleHeader,_upsert_mruHeader,_upsert_allowFieldTruncationHeader,_upsert_disableFeedTrackingHeader,_upsert_streamingEnabledHeader,_upsert_allOrNoneHeader,_upsert_debuggingHeader,_upsert_packageVersionHeader,_upsert_emailHeader,_upsert_ownerChangeOptions,_upsert_debuggingInfo);
                System.out.println("upsert.result=" + _upsert__return);
                System.out.println("upsert._upsert_debuggingInfo=" + _upsert_debuggingInfo.value);
            } catch (InvalidFieldFault ee) {
                System.out.println("Expected exception: InvalidFieldFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidSObjectFault ee) {
                System.out.println("Expected exception: InvalidSObjectFault has occurred.");
                System.out.println(ee.toString());
            } catch (InvalidIdFault ee) {
                System.out.println("Expected exception: InvalidIdFault has occurred.");
                System.out.println(ee.toString());
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking convertLead...");
            // convertLead sends a null conversion list and the same five optional headers as
            // process.
            java.util.List _convertLead_leadConverts = null;
            com.sforce.soap.partner.SessionHeader _convertLead_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _convertLead_callOptions = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _convertLead_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _convertLead_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _convertLead_streamingEnabledHeader = null;
            com.sforce.soap.partner.DebuggingHeader _convertLead_debuggingHeader = null;
            com.sforce.soap.partner.PackageVersionHeader _convertLead_packageVersionHeader = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _convertLead_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Nine arguments with the holder last; only UnexpectedErrorFault is handled for
                // this call.
                java.util.List _convertLead__return = port.convertLead(_convertLead_leadConverts,_convertLead_sessionHeader,_convertLead_callOptions,_convertLead_allowFieldTruncationHeader,_convertLead_disableFeedTrackingHeader,_convertLead_streamingEnabledHeader,_convertLead_debuggingHeader,_convertLead_packageVersionHeader,_convertLead_debuggingInfo);
                System.out.println("convertLead.result=" + _convertLead__return);
                System.out.println("convertLead._convertLead_debuggingInfo=" + _convertLead_debuggingInfo.value);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
        { System.out.println("Invoking delete...");
            // The id list is null; in this signature PackageVersionHeader comes right after
            // CallOptions, before UserTerritoryDeleteHeader and EmailHeader.
            java.util.List _delete_ids = null;
            com.sforce.soap.partner.SessionHeader _delete_sessionHeader = null;
            com.sforce.soap.partner.CallOptions _delete_callOptions = null;
            com.sforce.soap.partner.PackageVersionHeader _delete_packageVersionHeader = null;
            com.sforce.soap.partner.UserTerritoryDeleteHeader _delete_userTerritoryDeleteHeader = null;
            com.sforce.soap.partner.EmailHeader _delete_emailHeader = null;
            com.sforce.soap.partner.AllowFieldTruncationHeader _delete_allowFieldTruncationHeader = null;
            com.sforce.soap.partner.DisableFeedTrackingHeader _delete_disableFeedTrackingHeader = null;
            com.sforce.soap.partner.StreamingEnabledHeader _delete_streamingEnabledHeader = null;
            com.sforce.soap.partner.AllOrNoneHeader _delete_allOrNoneHeader = null;
            com.sforce.soap.partner.DebuggingHeader _delete_debuggingHeader = null;
            javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo> _delete_debuggingInfo = new javax.xml.ws.Holder<com.sforce.soap.partner.DebuggingInfo>();
            try {
                // Twelve positional arguments whose header order differs from create and update,
                // so arguments copied from those blocks would land in the wrong slots.
                java.util.List _delete__return = port.delete(_delete_ids,_delete_sessionHeader,_delete_callOptions,_delete_packageVersionHeader,_delete_userTerritoryDeleteHeader,_delete_emailHeader,_delete_allowFieldTruncationHeader,_delete_disableFeedTrackingHeader,_delete_streamingEnabledHeader,_delete_allOrNoneHeader,_delete_debuggingHeader,_delete_debuggingInfo);
                System.out.println("delete.result=" + _delete__return);
                System.out.println("delete._delete_debuggingInfo=" + _delete_debuggingInfo.value);
            } catch (UnexpectedErrorFault ee) {
                System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
                System.out.println(ee.toString());
            }
        }
    
        // Ends the JVM with status 0 even if non-daemon threads are still running; it is reached
        // only when every block returned normally or caught its own fault.
        System.exit(0);
    }

}
