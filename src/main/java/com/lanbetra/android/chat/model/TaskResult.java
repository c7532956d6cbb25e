package com.lanbetra.android.chat.model;

/**
 * Either a success with a target or a failure with an error message.
 */
public class TaskResult<T> {

	private boolean success = false;

	private String errMsg;

	private T target;

	/**
	 * 成功返回
	 *
	 * @param target
	 */
	public TaskResult(T target) {
		this.target = target;
		success = true;
		errMsg = null;
	}

	/**
	 * 返回失败（如果是提交属性错误，请以errMsg带给客户端）
	 *
	 * @param errMsg
	 */
	public TaskResult(String errMsg) {
		target = null;
		success = false;
		this.errMsg = errMsg;
	}

	/**
	 * 仅返回结果状态
	 *
	 * @param result
	 */
	public TaskResult(boolean result) {
		success = result;
		errMsg = null;
	}

	/**
	 *
	 * @param result
	 * @param errMsg
	 * @param target
	 */
	public TaskResult(boolean result, String errMsg, T target) {
		success = result;
		this.errMsg = errMsg;
		this.target = target;
	}

	public T getTarget() {
		return target;
	}

	/**
	 * 返回任务是否成功
	 *
	 * @return
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * 返回错误信息
	 *
	 * @return
	 */
	public String getErrMsg() {
		return errMsg;
	}

}
