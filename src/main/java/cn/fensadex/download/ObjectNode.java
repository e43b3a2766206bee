/*
 * Template node with two modes. By default it appends the value of the expression named in
 * configure. After becomeArray, it renders its children into a buffer and stores the text in the
 * context under the key its value source gives. configure checks the mode, so becomeArray must
 * come first.
 */
package cn.fensadex.download;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ObjectNode implements TemplateNode
{
	private ArrayList<TemplateNode> children;
	private TemplateNode parent;
	private Value valueSource;
	private boolean arrayMode;
	
	final TemplateEngine owner;
	
	ObjectNode(TemplateEngine engine)
	{
		owner = engine;
		arrayMode = false;
	}
	
	@Override
	public void addChild(TemplateNode node)
	{
		if (node != null)
		{
			node.setParent(this);
			children.add(node);
		}		
	}

	@Override
	public void render(JSONObject context, StringBuilder output)
	{
		// With no value source, for example when configure found no name attribute, the node
		// writes nothing.
		if (valueSource != null)
		{
			if (arrayMode)
			{
				StringBuilder temp = new StringBuilder(32);
				for (TemplateNode child : children)
				{
					child.render(context, temp);
				}
				String key = valueSource.getString(null);
				try
				{
					context.put(key, temp.toString());
				}
				catch (Exception x)
				{
				}
			}
			else
			{
				output.append(valueSource.getString(context));
			}
		}
	}

	@Override
	public boolean isContainer() {
		return arrayMode;
	}

	@Override
	public boolean configure(Map attrs)
	{
		String expr;
		boolean rc = false;
		
		if (attrs.containsKey("name"))
		{
			expr = (String)attrs.get("name");
			if (arrayMode)
			{
				valueSource = new Value(expr);
			}
			else
			{
				valueSource = owner.parseExpression(expr, false);				
			}
			// Reports whether a value source was made; a missing name attribute leaves the result
			// false.
			rc = (valueSource != null);
		}
		
		return rc;
	}

	@Override
	public TemplateNode getParent() {
		return parent;
	}

	@Override
	public void setParent(TemplateNode p) {
		parent = p;
	}

	@Override
	public int getType() {
		return 2;
	}

	public void becomeArray()
	{
		arrayMode = true;
		children = new ArrayList<TemplateNode>();
	}
}
