/*
 * Turns the elements of a Transaction XML document into step, handler and config objects. The
 * makeConfig override picks a builder by tag name. A step element goes to makeStep, and its result
 * children go to makeResult. A result with no goto, goAhead or end attribute builds an anonymous
 * step from its own attributes by calling makeStep again with isAnonymous set. Data elements
 * recurse through makeDataConfig, and nested children turn into group configs. All errors are
 * reported as ParserException with a message naming the bad tag or attribute.
 */
package com.landicorp.android.finance.transaction;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.CheckEqualsStep;
import com.landicorp.android.finance.transaction.step.CheckMaxStep;
import com.landicorp.android.finance.transaction.step.CheckRegExpStep;
import com.landicorp.android.finance.transaction.step.DataConfig;
import com.landicorp.android.finance.transaction.step.DataGroupConfig;
import com.landicorp.android.finance.transaction.step.DebugStep;
import com.landicorp.android.finance.transaction.step.EmptyStep;
import com.landicorp.android.finance.transaction.step.ImportStep;
import com.landicorp.android.finance.transaction.step.MakeFieldStep;
import com.landicorp.android.finance.transaction.step.MakeValueStep;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.SetValueStep;
import com.landicorp.android.finance.transaction.step.SimpleDataConfig;
import com.landicorp.android.finance.transaction.step.SimpleObjectStep;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepInterceptor;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import com.landicorp.android.finance.transaction.step.UIStep;
import com.landicorp.android.finance.transaction.step.condition.EqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotEqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotStartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.RegexCondition;
import com.landicorp.android.finance.transaction.step.condition.SimpleTestCondition;
import com.landicorp.android.finance.transaction.step.condition.StartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TransactionParser extends BaseParser {
	public TransactionParser(InputStream is) {
		super(is, "Transaction");
	}

	public String getName() {
		return getRootAttribute("name");
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		if (node.getNodeName().equals("step"))
			return makeStep(node, false);
		else if (node.getNodeName().equals("make"))
			return makeMakeFieldStep(node);
		else if (node.getNodeName().equals("global"))
			return makeGlobalConfig(node);
		else if (node.getNodeName().equals("reversal"))
			return makeReversalHandler(node);
		else if (node.getNodeName().equals("record"))
			return makeRecordHandler(node);
		else if (node.getNodeName().equals("offlineRecord"))
			return makeRecordHandler(node);
		else if (node.getNodeName().equals("DEBUG"))
			return makeDebug(node);
		return null;
	}

	/**
	 * The step kind comes from the first attribute found, in this order: ui, class, value,
	 * transaction, name, then id alone. isAnonymous is true only when the element is a result
	 * holding an inline step.
	 */
	private TransactionStep makeStep(Element node, boolean isAnonymous) throws ParserException {
		AbstractStep step = null;

		if (node.hasAttribute("ui")) {
			UIStep uiStep = new UIStep(getAttribute(node, "id"), getAttribute(node, "field"), isAnonymous);
			uiStep.setActivityClass(getAttribute(node, "ui"));
			uiStep.setAnimation(getAttribute(node, "animation"));

			step = uiStep;

		} else if (node.hasAttribute("class")) {
			String className = getAttribute(node, "class");
			String methodName = getAttribute(node, "method");
			SimpleObjectStep simpleStep = new SimpleObjectStep(getAttribute(node, "id"), getAttribute(node, "field"), isAnonymous);
			simpleStep.setTargetClass(className);
			simpleStep.setTargetMethod(methodName);

			step = simpleStep;

		} else if (node.hasAttribute("value")) {
			SetValueStep valueStep = new SetValueStep(getAttribute(node, "id"), getAttribute(node, "field"), getAttribute(node, "value"));

			step = valueStep;
		} else if (node.hasAttribute("transaction")) {
			ImportStep importStep = new ImportStep(getAttribute(node, "id"));
			importStep.setTransactionName(getAttribute(node, "transaction"));

			step = importStep;
		} else if (node.hasAttribute("name")) {

			// A result element always carries a name attribute as its result name. An anonymous
			// result that reaches this branch has none of ui, class, value or transaction, so it
			// is rejected here rather than read as a check step.
			if (isAnonymous)
				throw new ParserException("非法配置，result标签仅配置name属性无法使用!");

			String name = node.getAttribute("name");
			if (name.equals("checkMax"))
				step = new CheckMaxStep(getAttribute(node, "id"));
			else if (name.equals("checkRegExp"))
				step = new CheckRegExpStep(getAttribute(node, "id"));
			else if (name.equals("checkEquals"))
				step = new CheckEqualsStep(getAttribute(node, "id"));
			else
				throw new ParserException(node.getTagName() + "result标签不支持name为[" + name + "]的配置!");
		} else {

			// An element with only an id becomes a non-final empty step with no default result.
			if (node.hasAttribute("id"))
				step = makeEmptyStep(getAttribute(node, "id"), null, false);
			else
				throw new ParserException(node.getTagName() + "配置错误,需要指定class、value、ui、transaction其中一种属性,或id属性!");
		}

		// Only element children are read; text and comments are skipped. For anonymous steps,
		// condition and interceptor children are ignored here; makeResult picks up interceptors
		// separately.
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String tagName = ((Element) item).getTagName();
			if (tagName.equals("param")) {
				Pair<String, String> param = makeParameter((Element) item);
				step.setParameter(param.first, param.second);

			} else if (tagName.equals("result")) {
				if (isAnonymous)
					throw new ParserException("result标签内不允许result子标签!");

				TransactionStepResult result = makeResult((Element) item);
				step.addResult(result);

			} else if (!isAnonymous) {

				if (tagName.equals("condition")) {
					TransactionStepCondition condition = makeCondition((Element) item);
					step.addCondition(condition);

				} else if (tagName.equals("interceptor")) {
					TransactionStepInterceptor interceptor = makeInterceptor((Element) item);
					step.addInterceptor(interceptor);
				}
			}

		}
		return step;
	}

	/**
	 * If both field and value are present, field wins and a MakeFieldStep is built. Only that kind
	 * reads the delay attribute. Both kinds take data children, which need no id, and condition
	 * children.
	 */
	private TransactionStep makeMakeFieldStep(Element node) throws ParserException {

		String field = getAttribute(node, "field");
		String value = getAttribute(node, "value");
		if (field == null && value == null)
			throw new ParserException("make标签必须指定field或者value属性!");

		if (field != null) {

			MakeFieldStep step = new MakeFieldStep(getAttribute(node, "id"), field);
			step.setExtend(getAttribute(node, "extend"));
			step.setDelayed(getAttribute(node, "delay"));

			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE)
					continue;

				if (item.getNodeName().equals("data")) {
					DataConfig key = makeDataConfig((Element) item, false);
					step.addDataConfig(key);

				} else if (item.getNodeName().equals("condition")) {
					TransactionStepCondition condition = makeCondition((Element) item);
					step.addCondition(condition);
				}
			}

			return step;

		} else {

			MakeValueStep step = new MakeValueStep(getAttribute(node, "id"), value);
			step.setExtend(getAttribute(node, "extend"));

			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE)
					continue;

				if (item.getNodeName().equals("data")) {
					DataConfig key = makeDataConfig((Element) item, false);
					step.addDataConfig(key);

				} else if (item.getNodeName().equals("condition")) {
					TransactionStepCondition condition = makeCondition((Element) item);
					step.addCondition(condition);
				}
			}

			return step;
		}
	}

	/**
	 * The first match-type attribute found decides the condition class, checked in this order:
	 * test, match, notStartsWith, startsWith, equals, notEquals. Both test and equals give an
	 * EqualsCondition. For example, test="1" together with notEquals="2" gives an EqualsCondition
	 * on "1".
	 */
	private TransactionStepCondition makeCondition(Element node) throws ParserException {
		String value = getAttribute(node, "value");
		if (value == null)
			throw new ParserException("condition标签需指定value属性!");

		String test = getAttribute(node, "test");
		if (test != null) {
			return makeSimpleCondition(EqualsCondition.class, value, test);
		}

		test = getAttribute(node, "match");
		if (test != null) {
			return 	makeSimpleCondition(RegexCondition.class, value, test);
		}

		test = getAttribute(node, "notStartsWith");
		if (test != null) {
			return makeSimpleCondition(NotStartsWithCondition.class, value, test);
		}

		test = getAttribute(node, "startsWith");
		if (test != null) {
			return makeSimpleCondition(StartsWithCondition.class, value, test);
		}

		test = getAttribute(node, "equals");
		if (test != null) {
			return makeSimpleCondition(EqualsCondition.class, value, test);
		}

		test = getAttribute(node, "notEquals");
		if (test != null) {
			return makeSimpleCondition(NotEqualsCondition.class, value, test);
		}

		throw new ParserException("condition标签需指定test、equals、notEquals、match属性其中之一!");

	}

	/**
	 * Builds the condition by reflection, so each condition class needs an accessible no-arg
	 * constructor. This method declares no throws, so ParserException must be unchecked.
	 */
	private <T extends SimpleTestCondition> SimpleTestCondition makeSimpleCondition(Class<T> tClass, String value, String test) {
		try {
			T t = tClass.newInstance();
			t.setTestTarget(test);
			t.setValue(value);

			return t;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ParserException("无法创建Condition对象实例!");
		}
	}

	/**
	 * Only the class name is stored here.
	 */
	private TransactionStepInterceptor makeInterceptor(Element node) throws ParserException {
		String className = getAttribute(node, "class");
		if (className == null)
			throw new ParserException("interceptor标签需指定test属性!");

		TransactionStepInterceptor intcpt = new TransactionStepInterceptor();
		intcpt.setClassName(className);

		return intcpt;
	}

	/**
	 * The use attribute is required. Every data child must carry an id, because hasId is true.
	 */
	private ReversalHandler makeReversalHandler(Element node) throws ParserException {
		ReversalHandler handler = new ReversalHandler();

		if (!node.hasAttribute("use"))
			throw new ParserException("reversal标签需指定use属性!");

		handler.setTarget(getAttribute(node, "use"));

		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (child.getNodeName().equals("data")) {
				DataConfig data = makeDataConfig((Element) child, true);
				handler.addDataConfig(data);
			}
		}

		return handler;
	}

	/**
	 * An offlineRecord always gets the name "offline", whatever its name attribute says. The
	 * databaseTable attribute may be absent and is passed on as read. Data children need ids.
	 */
	private RecordHandler makeRecordHandler(Element node) throws ParserException {
		RecordHandler handler = new RecordHandler();
		if (node.getTagName().equals("offlineRecord"))
			handler.setName("offline");
		else
			handler.setName(getAttribute(node, "name"));
		handler.setDatabaseTableName(getAttribute(node, "databaseTable"));

		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (child.getNodeName().equals("data")) {
				DataConfig data = makeDataConfig((Element) child, true);
				handler.addDataConfig(data);

			} else if (child.getNodeName().equals("trigger")) {
				RecordTrigger trigger = makeRecordTrigger((Element) child, true);
				handler.addTrigger(trigger);
			}
		}
		return handler;
	}

	/**
	 * Only child elements make a group. A data element written across lines with an empty body is
	 * a simple one.
	 */
	private DataConfig makeDataConfig(Element node, boolean hasId) throws ParserException {
		if (node.getElementsByTagName("*").getLength() > 0)
			// DataGroupConfig
			return makeGroupDataConfig(node, hasId);

		else
			return makeSimpleDataConfig(node, hasId);

	}

	/**
	 * The value attribute is always required, and id is required only when hasId is set. Offset
	 * and len are parsed as integers only when present. Trim is passed on as the raw attribute
	 * string.
	 */
	private SimpleDataConfig makeSimpleDataConfig(Element node, boolean hasId) {

		SimpleDataConfig key = new SimpleDataConfig();
		if (hasId && !node.hasAttribute("id"))
			throw new ParserException("需要指定data标签id!");

		if (!node.hasAttribute("value"))
			throw new ParserException("需要设置data标签value属性!");

		key.setId(getAttribute(node, "id"));
		key.setValue(getAttribute(node, "value"));

		if (node.hasAttribute("offset"))
			key.setValueOffset(getIntegerAttribute(node, "offset"));

		if (node.hasAttribute("len"))
			key.setValueLength(getIntegerAttribute(node, "len"));

		key.setTrimEnabled(getAttribute(node, "trim"));

		return key;
	}

	/**
	 * A group has no value of its own. Its children must all be data elements, built recursively
	 * with hasId false, so nested ids are optional.
	 */
	private DataGroupConfig makeGroupDataConfig(Element node, boolean hasId) {

		DataGroupConfig group = new DataGroupConfig();
		if (hasId && !node.hasAttribute("id"))
			throw new ParserException("需要指定data标签id!");

		group.setId(getAttribute(node, "id"));
		group.setTrimEnabled(getAttribute(node, "trim"));

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element elm = (Element) n;
			if (elm.getTagName().equals("data"))
				group.addSubDataConfig(makeDataConfig(elm, false));
			else
				throw new ParserException("data标签下不支持data以外的标签！");
		}
		return group;
	}

	/**
	 * Exactly one of update, insert or class must be given. For example, update and class together
	 * give count 2 and fail, and none of them gives count 0 and fails. Update and insert triggers
	 * take their data children with required ids.
	 */
	private RecordTrigger makeRecordTrigger(Element node, boolean hasId) throws ParserException {
		RecordTrigger trigger;

		String update = getAttribute(node, "update");
		String insert = getAttribute(node, "insert");
		String className = getAttribute(node, "class");
		int count = 0;

		if (className != null)
			count++;

		if (update != null)
			count++;

		if (insert != null)
			count++;

		if (count == 0)
			throw new ParserException("需要指定触发器update、insert或者class属性!");

		else if (count > 1)
			throw new ParserException("不能同时指定触发器update、insert、class属性中一种以上!");

		if (update != null) {
			String recordId = getAttribute(node, "record");
			// An update trigger also needs the record attribute to name the record to change.
			if (recordId == null)
				throw new ParserException("需要指定update触发器的record属性!");

			UpdateRecordTrigger t = new UpdateRecordTrigger();
			t.setTableName(update);
			t.setRecordId(recordId);
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("data")) {
					DataConfig data = makeDataConfig((Element) nodes.item(i), true);
					t.addDataConfig(data);
				}
			}

			trigger = t;

		} else if (insert != null) {

			InsertRecordTrigger t = new InsertRecordTrigger();
			t.setTableName(insert);
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("data")) {
					DataConfig data = makeDataConfig((Element) nodes.item(i), true);
					t.addDataConfig(data);
				}
			}

			trigger = t;
		} else
			try {
				// The class is loaded by name and created through DataFactory. A missing class or
				// a type that is not a RecordTrigger becomes a ParserException.
				trigger = (RecordTrigger) DataFactory.createObject(Class.forName(className));

			} catch (ClassNotFoundException e) {
				throw new ParserException("记录触发器配置失败，无法找到对应的class : " + className);
			} catch (ClassCastException e) {
				throw new ParserException("记录触发器配置失败，class " + className + "不是RecordTrigger的子类!");
			}

		// Every trigger kind takes the optional when attribute.
		trigger.setWhen(getAttribute(node, "when"));
		return trigger;
	}

	/**
	 * Gathers result and param children into one config. The results list is set even when it is
	 * empty.
	 */
	private TransactionGlobalConfig makeGlobalConfig(Element node) throws ParserException {
		TransactionGlobalConfig config = new TransactionGlobalConfig();

		List<TransactionStepResult> results = new ArrayList<TransactionStepResult>();

		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (item.getNodeName().equals("result")) {
				results.add(makeResult((Element) item));

			} else if (item.getNodeName().equals("param")) {
				Pair<String, String> param = makeParameter((Element) item);
				config.setParameter(param.first, param.second);
			}
		}
		config.setResults(results);

		return config;
	}

	/**
	 * The name attribute is required. goto, goAhead and end are mutually exclusive. goAhead counts
	 * only when its value is exactly "true", so goAhead="false" next to goto is accepted.
	 */
	private TransactionStepResult makeResult(Element node) throws ParserException {
		String name = getAttribute(node, "name");

		if (name == null)
			throw new ParserException("result标签配置错误，必须指定name属性!");

		TransactionStepResult result = new TransactionStepResult();
		result.setName(name);

		String nextStepId = getAttribute(node, "goto");
		boolean goAhead = "true".equals(getAttribute(node, "goAhead"));
		boolean hasEndAttr = node.hasAttribute("end");
		if (goAhead && (nextStepId != null || hasEndAttr))
			throw new ParserException("result标签指定goAHead后，无法使用其他属性!");
		if (hasEndAttr && nextStepId != null)
			throw new ParserException("result标签指定end后，无法使用其他属性!");

		// A goto result returns here, so interceptor children are not read for it.
		if (nextStepId != null) {
			result.setNextStepId(nextStepId);
			return result;
		}

		if (goAhead)
			result.setGoAhead();

		else if (hasEndAttr)
			result.setNextStep(makeEmptyStep(null, getAttribute(node, "end"), true));

		else {
			TransactionStep step = makeStep(node, true);
			result.setNextStep(step);
		}

		// getElementsByTagName collects interceptor elements at any depth below the result, not
		// only its direct children.
		NodeList interceptors = node.getElementsByTagName("interceptor");
		for (int i = 0; i < interceptors.getLength(); i++) {
			TransactionStepInterceptor interceptor = makeInterceptor((Element) interceptors.item(i));
			result.addInterceptor(interceptor);
		}
		return result;
	}

	/**
	 * The anonymous subclass reports the captured isFinal flag, so the same EmptyStep type serves
	 * both as a pass-through step and as a terminal one.
	 */
	private AbstractStep makeEmptyStep(String id, String defaultResult, final boolean isFinal) {
		EmptyStep step = new EmptyStep(id) {
			@Override
			public boolean isFinal() {
				return isFinal;
			}

		};
		step.setDefaultResult(defaultResult);
		return step;
	}

	/**
	 * The value comes from the attribute, or else from the first child node's text, so <param
	 * name="a">x</param> gives ("a", "x"). A missing name or value fails.
	 */
	private Pair<String, String> makeParameter(Element node) throws ParserException {
		String name = getAttribute(node, "name");
		String value = getAttribute(node, "value");
		if (value == null && node.hasChildNodes())
			value = node.getFirstChild().getTextContent();
		if (name == null || value == null)
			throw new ParserException("param标签配置错!");
		return new Pair<String, String>(name, value);
	}

	/**
	 * The msg attribute is used when present. Otherwise the message is the element's whole text
	 * content.
	 */
	private TransactionStep makeDebug(Element node) throws ParserException {
		DebugStep step = new DebugStep(getAttribute(node, "id"));
		String msg = getAttribute(node, "msg");

		step.setMessage(msg != null ? msg : node.getTextContent());
		return step;
	}
}
