/*
 * Mutable record of one operation log entry relating a source bill to a target bill. Each side has
 * entity number, table id, bill id and bill number. The record also holds operation type, user,
 * start and end times, log type, status and remark, plus parent and task ids. Its detail is kept
 * as an AbstractCtDetailLogInfo object, and CtDetailLogInfoFactory converts such objects to and
 * from JSON through methods whose parameters include a zipVer and a logType like the ones held
 * here.
 */
package kd.bos.entity.ctbotp.log;

import java.util.Date;

/**
 * BOTP操作日志
 */
public class CtBOTPLog {
    /**
     * The id fields are boxed Long and default to null, so an unset id can be told apart from
     * zero.
     */
    private Long id;
    private Long parentId;
    private Long taskId;
    private String sentityNumber;
    private Long sTableId;
    private Long sBillId;
    private String sBillno;
    private String tentityNumber;
    private Long tTableId;
    private Long tBillId;
    private String tBillno;
    /**
     * opType, logType and status are plain strings; their setters accept any value, including
     * null.
     */
    private String opType;
    private Long userId;
    /**
     * Date is mutable and is stored by reference, so changing a passed-in Date afterwards changes
     * this record's times too.
     */
    private Date startTime;
    private Date endTime;
    private String logType;
    private String status;
    private String remark;
    private String zipVer;
    /**
     * To store this detail, CtDetailLogInfoFactory.toJsonString records its concrete class name.
     * fromJsonString later uses that name to rebuild the same subclass, so the class name must
     * still resolve when the log is read.
     */
    private AbstractCtDetailLogInfo detailInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getSentityNumber() {
        return sentityNumber;
    }

    public void setSentityNumber(String sentityNumber) {
        this.sentityNumber = sentityNumber;
    }

    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getSBillno() {
        return sBillno;
    }

    public void setSBillno(String sBillno) {
        this.sBillno = sBillno;
    }

    public String getTentityNumber() {
        return tentityNumber;
    }

    public void setTentityNumber(String tentityNumber) {
        this.tentityNumber = tentityNumber;
    }

    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String getTBillno() {
        return tBillno;
    }

    public void setTBillno(String tBillno) {
        this.tBillno = tBillno;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * The start time is stored as given, without copying or checking it against endTime.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getZipVer() {
        return zipVer;
    }

    public void setZipVer(String zipVer) {
        this.zipVer = zipVer;
    }

    public AbstractCtDetailLogInfo getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(AbstractCtDetailLogInfo detailInfo) {
        this.detailInfo = detailInfo;
    }
}
