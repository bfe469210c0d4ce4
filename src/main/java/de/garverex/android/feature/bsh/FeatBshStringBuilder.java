/*
 * Turns a formula string into an IFeatBshStringBuilder. A blank formula yields "", a single
 * str("name") reads the attribute, and a quoted literal yields its text. Anything else is compiled
 * by the BeanShell interpreter as getString.
 */
package de.garverex.android.feature.bsh;

import org.apache.commons.lang3.StringUtils;

/**abstract class for formula interfaces 
 * Several functions exists to work with Features, e.g. str returns
 * the attribut with the given name.
 */
public abstract class FeatBshStringBuilder
    extends FeatBshTool
    implements IFeatBshStringBuilder
{
	public abstract String getString();

	@SuppressWarnings("unused")
	static IFeatBshStringBuilder createInstance(final String aFormulaStr)throws bsh.EvalError{
		if(StringUtils.isBlank(aFormulaStr))
		{
			return new FeatBshStringBuilder()
			{
				@Override
				public String getString()
				{
					return "";
				}
			};
		}
		//try string formula or Beanshell expression
		final String formulaStr = aFormulaStr.trim();
		if(formulaStr.startsWith("str(\"")&&formulaStr.endsWith("\")"))
		{
			final String strAttName = FeatBshTool.getStrAttName(formulaStr);
			if(!strAttName.contains("\""))//e.g. str("name")+str("id")
			{
				return new FeatBshStringBuilder()
				{
					@Override
					public String getString()
					{
						return str(strAttName);
					}
				};
			}
		}
		if(formulaStr.startsWith("\"")&&formulaStr.endsWith("\""))
		{
			final String strValue = FeatBshTool.getStrValue(formulaStr);
			if(!strValue.contains("\""))//e.g. "str("name")"+"num(2)"
			{
				return new FeatBshStringBuilder()
				{
					@Override
					public String getString()
					{
						return strValue;
					}
				};
			}
		}

		//try bsh formula
		final bsh.Interpreter bshInterpreter = new bsh.Interpreter();
		// The "" prefix makes the result a String for any expression. It also turns every
		// following + into concatenation: num("a")+1 with a = 5 yields 5.01, whereas (num("a")+1)
		// yields 6.0.
		final IFeatBshStringBuilder sb = (IFeatBshStringBuilder)bshInterpreter.eval(
				FeatBshTool.getEvalString(
						"FeatBshStringBuilder",
						"public String getString() { return \"\" + "+ formulaStr +"; }"
						));
		return sb;
	}

}
