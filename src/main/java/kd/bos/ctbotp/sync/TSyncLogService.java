/*
 * Supplies the bos_ctbotp_synclog_t form id to AbstractSyncLogService through getFormId; create
 * returns a new instance on each call.
 */
package kd.bos.ctbotp.sync;

/**
 * T端记录操作同步路线
 * 
 * 
 */
public class TSyncLogService extends AbstractSyncLogService {

      private static final String FORMID_CTBOTP_SYNCLOG = "bos_ctbotp_synclog_t";



    @Override
    protected String getFormId() {
        return FORMID_CTBOTP_SYNCLOG;
    }

    public static TSyncLogService create() {
        TSyncLogService tSyncLogService = new TSyncLogService();
        return tSyncLogService;
    }

}
