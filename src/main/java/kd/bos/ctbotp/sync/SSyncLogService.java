/*
 * Supplies the bos_ctbotp_synclog_s form id to AbstractSyncLogService through getFormId; create
 * returns a new instance on each call.
 */
package kd.bos.ctbotp.sync;

/**
 * S端记录操作同步路线
 * 
 * 
 * 
 */
public class SSyncLogService extends AbstractSyncLogService {

    private static final String FORMID_CTBOTP_SYNCLOG = "bos_ctbotp_synclog_s";


    @Override
    protected String getFormId() {
        return FORMID_CTBOTP_SYNCLOG;
    }

    public static SSyncLogService create() {
        SSyncLogService sSyncLogService = new SSyncLogService();
        return sSyncLogService;
    }
}
