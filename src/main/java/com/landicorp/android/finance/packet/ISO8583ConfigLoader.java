/*
 * Reads an ISO 8583 packet layout from XML through BaseParser. The root's name attribute names the
 * PacketConfig, and each field element adds its id, type, length and optional var to it. Only
 * field elements are read; makeConfig returns null because the fields go straight into the config.
 */
package com.landicorp.android.finance.packet;

import android.content.Context;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;
import org.w3c.dom.Element;

/**
 * Reads a packet config:
 * <pre>
 * &lt;PacketConfig name="pos"&gt;
 *   &lt;field id="0" type="n" length="4"/&gt;
 *   &lt;field id="2" type="n" length="19" var="LL"/&gt;
 *   &lt;field id="64" type="b" length="8"/&gt;
 * &lt;/PacketConfig&gt;
 * </pre>
 */
public class ISO8583ConfigLoader {
	public PacketConfig load(Context context, String xmlFile, String src, FileOpenHelper helper) {
		// A one-element array, because the anonymous parser must store the config it creates, and
		// a captured local has to be effectively final.
		final PacketConfig[] config = new PacketConfig[1];
		BaseParser parser = new BaseParser(helper.openRelativeInputFile(xmlFile, src), "PacketConfig") {
			@Override
			protected Object makeConfig(Element node) throws ParserException {
				if (!node.getTagName().equals("field"))
					return null;
				String type = getAttribute(node, "type");
				// Any type other than n, an or b stops loading with a ParserException.
				if (!"n".equals(type) && !"an".equals(type) && !"b".equals(type))
					throw new ParserException("field标签type应为n、an或b: " + type);
				config[0].addField(getIntegerAttribute(node, "id"),
						new PacketConfig.FieldConfig(type, getIntegerAttribute(node, "length"), getAttribute(node, "var")));
				return null;
			}

			{
				// This instance initializer runs after BaseParser's constructor and before the
				// nextConfig loop, so config[0] exists when makeConfig adds fields.
				config[0] = new PacketConfig(getRootAttribute("name"));
			}
		};
		while (!parser.isEnd())
			parser.nextConfig();
		return config[0];
	}
}
