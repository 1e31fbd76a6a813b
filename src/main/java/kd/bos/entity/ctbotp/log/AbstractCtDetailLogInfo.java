package kd.bos.entity.ctbotp.log;

/**
 * 日志明细的基类，由调用方继承
 */
public abstract class AbstractCtDetailLogInfo {
}
