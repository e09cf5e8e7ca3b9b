/*
 * Names transfer update and clear events; the transfer screens register their receiver under this
 * enum's simple class name.
 */
package net.dx.cye.transmission.view;

public enum EB_Action {
    Update_File_Type_List,
    Update_File_Type_Status,
    Update_File_Type_Had_Found,
    Update_Ui_Has_Downloading,
    Update_Ui_Has_Uploading,
    Clear_Ul,
    Clear_Dl,
}
