/*
 * Describes where the flow goes after a step produces a named result. The target is either a step
 * object, a step looked up by ID in the container, or simply the next index. Interceptors attached
 * to the result run when it occurs. getNextStep resolves the target, and the go-ahead flag takes
 * priority over any stored step.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionStepContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>交易步骤执行结果</h1>
 */
public class TransactionStepResult{
	/**
	 * Holds either a TransactionStep or a String step ID; its runtime type decides how getNextStep
	 * resolves it.
	 */
	private Object nextStep;
	private boolean isJumpType;
	private boolean isGoAhead;
	private List<TransactionStepInterceptor> interceptors;
	private String name;

	public TransactionStepResult() {
	}

	/**
	 * 设置下一步步骤
	 * @param nextStep
	 */
	public void setNextStep(TransactionStep nextStep){
		this.nextStep = nextStep;
	}

	public void setNextStepId(String stepId){
		nextStep = stepId;
		isJumpType = true;
	}

	public void setGoAhead(){
		isGoAhead = true;
	}

	/**
	 * 是否含有下一步步骤
	 * @return
	 */
	public boolean hasNextStep(){
		// A go-ahead result with no stored step still reports false here.
		return nextStep == null?false:true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isJumpType(){
		return this.isJumpType;
	}

	public void addInterceptor(TransactionStepInterceptor interceptor){
		if(interceptors == null)
			interceptors = new ArrayList<TransactionStepInterceptor>();
		interceptors.add(interceptor);
	}

	// 依次执行拦截器，遇到非success结果即停止
	public void onOccurred(TransactionContext context){
		if(interceptors == null)
			return;
		for (TransactionStepInterceptor interceptor : interceptors) {
			// The comparison uses "success" exactly, so a null interceptor result also stops the
			// loop.
			if(!"success".equals(interceptor.intercept(context)))
				break;
		}
	}

	/**
	 * 跳转到其他步骤
	 * @param currindex
	 * @param steps
	 * @return 要跳转的步骤
	 */
	public TransactionStep getNextStep(int currindex,TransactionStepContainer steps){
		if(isGoAhead){
			// For example, currindex 3 asks the container for the step at index 4.
			return steps.getStep(currindex+1);
		}else if(nextStep instanceof String){
			TransactionStep step = steps.getStep(nextStep.toString());
			if(step != null)
				return step;
			// An unknown ID aborts with an exception instead of ending the flow.
			throw new IllegalStateException("################## step is not found : "+nextStep.toString());
		}else{
			// Returns null when no target step or ID was ever set.
			return (TransactionStep)nextStep;
		}
	}

}
