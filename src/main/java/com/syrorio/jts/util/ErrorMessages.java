/*
 * Maps the numeric error codes declared here to message text: each code selects one message key,
 * which is resolved through the shared _messages instance. For a few codes the caller also
 * supplies a Throwable, and its message is passed along with the key. getResString(int) is the
 * short form that supplies no Throwable. A code without its own case falls to a generic key that
 * is given the code number, and main prints the text for one code named on the command line.
 */
package com.syrorio.jts.util;

import com.syrorio.jbroker.util.Messages;

public class ErrorMessages {
  /**
   * Created once when the class loads and used by every lookup below.
   */
  public static final Messages _messages = new Messages(ErrorMessages.class);

  /**
   * Code 1 stands apart from the failure codes that start at 1000 and resolves to its own key
   * rather than naming a failure.
   */
  public static final int ERR_WORD_ERRORCODE = 1;

  /**
   * Failure codes run consecutively from 1000 to 1035, and each has its own case in getResString;
   * a new code needs both a constant and a case, or it falls to the default message.
   */
  public static final int ERR_RECOVERY_NOT_COMPLETED = 1000;
  public static final int ERR_NESTED_TRANS_NOT_SUPPORTED = 1001;
  public static final int ERR_CREATE_TRANSACTION = 1002;
  public static final int ERR_NO_TRANSACTION = 1003;
  public static final int ERR_INVALID_TRANSACTION = 1004;
  public static final int ERR_STATE_HAVE_ACTIVE_TRANS = 1005;
  public static final int ERR_INVALID_TIMEOUT_VALUE = 1006;
  public static final int ERR_RESOURCE_HANDLE = 1007;
  public static final int ERR_LOGRECORD_WRITE = 1008;
  public static final int ERR_RESID_WRITE = 1009;
  public static final int ERR_POA_NOTAVAILABLE = 1010;
  public static final int ERR_CANT_ACTIVATE = 1011;
  public static final int ERR_INVALID_TRANS_REPLY_NULL = 1012;
  public static final int ERR_INVALID_TRANS_REPLY_MISMATCH = 1013;
  public static final int ERR_INVALID_TRANS_REPLY_LOCTERM = 1014;
  public static final int ERR_INVALID_TRANS_REPLY_LOCINACTIVE = 1015;
  public static final int ERR_INVALID_TRANS_REPLY_ROLLEDBACK = 1016;
  public static final int ERR_INVALID_TRANS_REQUEST_NESTED = 1017;
  public static final int ERR_INVALID_RESID_TYPE = 1018;
  public static final int ERR_INVALID_RESID_LENGTH = 1019;
  public static final int ERR_INVALID_LOG_TYPE_PROPERTY = 1020;
  public static final int ERR_INVALID_LOG_SIZE_PROPERTY = 1021;
  public static final int ERR_REMOTE_COMMIT = 1022;
  public static final int ERR_REMOTE_ROLLBACK = 1023;
  public static final int ERR_INIT_NO_SERVICEID = 1024;
  public static final int ERR_LOG_VERSION = 1025;
  public static final int ERR_ENLIST_MULTIPLE_1PH = 1026;
  public static final int ERR_ENLIST_INACTIVE = 1027;
  public static final int ERR_ENLIST_ROLLBACK = 1028;
  public static final int ERR_ENLIST_TX_TIMEOUT = 1029;
  public static final int ERR_DELIST_INACTIVE = 1030;
  public static final int ERR_DELIST_ROLLBACK = 1031;
  public static final int ERR_DELIST_TX_TIMEOUT = 1032;
  public static final int ERR_NO_LOG_DIR = 1033;
  public static final int ERR_LOG_CORRUPT_INV_RECORD_TYPE = 1034;
  public static final int ERR_LOG_CORRUPT_INV_RECORD_LENGTH = 1035;

  /**
   * The code comes from args[0] and is paired with a sample exception, so codes that read
   * ex.getMessage() also print; a missing or non-numeric argument ends in an exception from the
   * array access or from Integer.parseInt.
   */
  public static void main (String[] args) throws Exception {
    Exception ex = new Exception("something bad happened");
    System.out.println(getResString(Integer.parseInt(args[0]), ex));
  }

  /**
   * Passes a null Throwable, so this form suits only codes whose case does not read
   * ex.getMessage(); codes 1002, 1009, 1010 and 1011 need the two-argument form with a non-null
   * Throwable.
   */
  public static String getResString (int errorCode)  {
    return getResString(errorCode, null);
  }

  /**
   * Every case returns directly, so there is no fall-through; only four cases read the Throwable,
   * and the rest ignore ex.
   */
  public static String getResString (int errorCode, Throwable ex)  {
    switch (errorCode) {
    case ERR_WORD_ERRORCODE:
      return _messages.get("jts.error.word.error.code");

    case ERR_RECOVERY_NOT_COMPLETED:
      return _messages.get("jts.error.recovery.not.completed");

    case ERR_NESTED_TRANS_NOT_SUPPORTED:
      return _messages.get("jts.error.nested.transactions.not.supported");

    case ERR_CREATE_TRANSACTION:
      // ex must be non-null here because its message is read; the same holds for the cases for
      // 1009, 1010 and 1011 below.
      return _messages.get("jts.error.create.transaction", ex.getMessage());

    case ERR_NO_TRANSACTION:
      return _messages.get("jts.error.no.transaction");

    case ERR_INVALID_TRANSACTION:
      return _messages.get("jts.error.invalid.transaction");

    case ERR_STATE_HAVE_ACTIVE_TRANS:
      return _messages.get("jts.error.state.have.active.transaction");

    case ERR_INVALID_TIMEOUT_VALUE:
      return _messages.get("jts.error.invalid.timeout.value");

    case ERR_RESOURCE_HANDLE:
      return _messages.get("jts.error.resource.handle");

    case ERR_LOGRECORD_WRITE:
      return _messages.get("jts.error.log.record.write");

    case ERR_RESID_WRITE:
      return _messages.get("jts.error.resource.id.write", ex.getMessage());

    case ERR_POA_NOTAVAILABLE:
      return _messages.get("jts.error.poa.not.available", ex.getMessage());

    case ERR_CANT_ACTIVATE:
      return _messages.get("jts.error.cant.activate", ex.getMessage());

    case ERR_INVALID_TRANS_REPLY_NULL:
      return _messages.get("jts.error.invalid.transaction.reply.null");

    case ERR_INVALID_TRANS_REPLY_MISMATCH:
      return _messages.get("jts.error.invalid.transaction.mismatch");

    case ERR_INVALID_TRANS_REPLY_LOCTERM:
      return _messages.get("jts.error.invalid.transaction.reply.terminated");

    case ERR_INVALID_TRANS_REPLY_LOCINACTIVE:
      return _messages.get("jts.error.invalid.transaction.reply.inactive");

    case ERR_INVALID_TRANS_REPLY_ROLLEDBACK:
      return _messages.get("jts.error.invalid.transaction.reply.rollback");

    case ERR_INVALID_TRANS_REQUEST_NESTED:
      return _messages.get("jts.error.invalid.transaction.request.nested");

    case ERR_INVALID_RESID_TYPE:
      return _messages.get("jts.error.invalid.resource.id.type");

    case ERR_INVALID_RESID_LENGTH:
      return _messages.get("jts.error.invalid.resource.id.length");

    case ERR_INVALID_LOG_TYPE_PROPERTY:
      return _messages.get("jts.error.invalid.log.type.property");

    case ERR_INVALID_LOG_SIZE_PROPERTY:
      return _messages.get("jts.error.invalid.log.size.property");

    case ERR_REMOTE_COMMIT:
      return _messages.get("jts.error.remote.commit");

    case ERR_REMOTE_ROLLBACK:
      return _messages.get("jts.error.remote.rollback");

    case ERR_INIT_NO_SERVICEID:
      return _messages.get("jts.error.init.no.service.id");

    case ERR_LOG_VERSION:
      return _messages.get("jts.error.log.verion");

    case ERR_ENLIST_MULTIPLE_1PH:
      return _messages.get("jts.error.enlist.multiple.1ph");

    case ERR_ENLIST_INACTIVE:
      return _messages.get("jts.error.enlist.inactive");

    case ERR_ENLIST_ROLLBACK:
      return _messages.get("jts.error.enlist.rollback");

    case ERR_ENLIST_TX_TIMEOUT:
      return _messages.get("jts.error.enlist.transaction.timeout");

    case ERR_DELIST_INACTIVE:
      return _messages.get("jts.error.delist.inactive");

    case ERR_DELIST_ROLLBACK:
      return _messages.get("jts.error.delist.rollback");

    case ERR_DELIST_TX_TIMEOUT:
      return _messages.get("jts.error.delist.transaction.timeout");

    case ERR_NO_LOG_DIR:
      return _messages.get("jts.error.no.log.dir");

    case ERR_LOG_CORRUPT_INV_RECORD_TYPE:
      return _messages.get("jts.error.log.corrupt.invalid.record.type");

    case ERR_LOG_CORRUPT_INV_RECORD_LENGTH:
      return _messages.get("jts.error.log.corrupt.invalid.record.length");

    // Unknown codes still yield text: the code is turned into a decimal string and passed with the
    // generic key, so 999 passes "999".
    default:
      return _messages.get("jts.error.default", Integer.toString(errorCode));
    }
  }
}
