// Stand-in for the host platform: how a bill is opened.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
