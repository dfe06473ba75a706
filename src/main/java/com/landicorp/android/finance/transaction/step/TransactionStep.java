package com.landicorp.android.finance.transaction.step;

import android.app.Activity;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;

import java.util.Map;

/**
 * <h1>交易步骤</h1>
 */
public interface TransactionStep extends Cloneable{

	/**
	 * 设置当前步骤在步骤序列中的index
	 * @param index
	 */
	void setIndex(int index);

	/**
	 * Returns the position given by setIndex.
	 */
	int getIndex();

	/**
	 * 获得当前步骤的ID
	 * @return
	 */
	String getId();

	/**
	 * 是否为交易必要步骤
	 * @return
	 */
	boolean isFinal();

	/**
	 * 是否含有界面
	 * @return
	 */
	boolean hasUI();

	/**
	 * SetValueStep always passes false for this flag. SimpleObjectStep and UIStep take it from
	 * their constructor.
	 */
	boolean isAnonymous();

	public boolean isFieldType();

	public String getFieldName();
	/**
	 * 设置步骤完成监听器
	 * @param onStepFinishListener
	 */
	void setOnFinishListener(OnStepFinishListener onStepFinishListener);
	/**
	 * 执行步骤
	 * @param context
	 */
	void execute(TransactionContext context);

	/**
	 * 返回时执行步骤
	 * @param context
	 */
	void executeOnBack(TransactionContext context);

	/**
	 * 增加步骤结果
	 * @param result
	 */
	void addResult(TransactionStepResult result);

	/**
	 * 增加跳转验证
	 * @param condition
	 */
	void addCondition(TransactionStepCondition condition);


	/**
	 * 增加结果拦截器
	 * @param interceptor
	 */
	void addInterceptor(TransactionStepInterceptor interceptor);

	/**
	 * 根据结果名获取步骤结果
	 * @param resultKey
	 * @return
	 */
	TransactionStepResult getResult(String resultKey);


	/**
	 * 获取步骤执行时候的参数内容
	 * @param p_params
	 * @param manager
	 */
	void getParameters(Map<String,String> p_params,DataManager manager);

	/**
	 * Overrides Object.clone with a covariant return type and no checked exception. Steps are
	 * Cloneable, so each implementation must return its own copy.
	 */
	TransactionStep clone();
	/**
	 * 步骤结束后的监听器
	 */
	interface OnStepFinishListener{
		/**
		 * 当步骤执行完毕时触发
		 * @param result 步骤完成之后的结果
		 * @param isFieldStep 完成之后的步骤是否为Field类型的Step
		 */
		void onStepFinish(String result,boolean isFieldStep);

		/**
		 * 当步骤执行完毕时触发
		 * @param activity 当前Activity
		 * @param result 步骤完成之后的结果
		 * @param isFieldStep 完成之后的步骤是否为Field类型的Step
		 */
		void onStepFinish(Activity activity,String result,boolean isFieldStep);
	}
}
