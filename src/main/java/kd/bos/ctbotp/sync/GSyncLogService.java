/*
 * Supplies the bos_ctbotp_synclog_g form id to AbstractSyncLogService through getFormId; create
 * returns a new instance on each call.
 */
package kd.bos.ctbotp.sync;

/**
 * g端记录操作同步路线
 * 
 * 
 */
public class GSyncLogService extends AbstractSyncLogService {

    
    private static final String FORMID_CTBOTP_SYNCLOG = "bos_ctbotp_synclog_g";


    @Override
    protected String getFormId() {
        return FORMID_CTBOTP_SYNCLOG;
    }

    public static GSyncLogService create() {
        GSyncLogService gSyncLogService = new GSyncLogService();
        return gSyncLogService;
    }
}
