package com.lenovo.BackupRestore.mms.pdu;

/**
 * The body of a multimedia message; the PDUs only carry it.
 */
public class PduBody {
}
