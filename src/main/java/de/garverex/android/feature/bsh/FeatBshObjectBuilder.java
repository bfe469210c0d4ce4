/*
 * Turns a formula string into an IFeatBshObjectBuilder whose getObject may return a value of any
 * type. It checks, in order, for a blank formula (which yields ""), a single str("name"), a quoted
 * string literal, a single num("name") and a single val("name"). Only then does it compile the
 * formula with the BeanShell interpreter. Each shortcut is taken only when the text between the
 * delimiters holds no quote, so compound expressions fall through to the interpreter.
 */
package de.garverex.android.feature.bsh;

import org.locationtech.jts.util.Assert;

/**abstract class for formula interfaces 
 * Several functions exists to work with Features, e.g. str returns
 * the attribut with the given name.
 */
public abstract class FeatBshObjectBuilder
    extends FeatBshTool
    implements IFeatBshObjectBuilder
{
	public abstract Object getObject();

	@SuppressWarnings("unused")
	static IFeatBshObjectBuilder createInstance(final String aFormulaStr)throws bsh.EvalError{
		//check string
		if (aFormulaStr == null || aFormulaStr.trim().equals(""))
		{
			return new FeatBshObjectBuilder()
			{
				@Override
				public Object getObject()
				{
					return "";
				}
			};
		}
		final String formulaStr =aFormulaStr.trim();

		//catch simple expressions
		if(formulaStr.startsWith("str(\"")&&formulaStr.endsWith("\")"))
		{
			final String strAttName = FeatBshTool.getStrAttName(formulaStr);
			if(strAttName.contains("\""))
			{
				//do nothing
			}
			else
			{
				return new FeatBshObjectBuilder()
				{
					@Override
					public Object getObject()
					{
						// Returns the attribute as a String, whereas the val shortcut below
						// returns the stored object unchanged.
						return str(strAttName);
					}
				};
			}
		}
		if(formulaStr.startsWith("\"")&&formulaStr.endsWith("\""))
		{
			// The formula "abc", with its quotes, yields abc. "a"+"b" yields the inner text a"+"b,
			// which has a quote and so is compiled instead.
			final String strValue = FeatBshTool.getStrValue(formulaStr);
			if(strValue.contains("\""))
			{
				//do nothing
			}
			else
			{
				return new FeatBshObjectBuilder()
				{
					@Override
					public Object getObject()
					{
						return strValue;
					}
				};
			}
		}
		if (formulaStr.startsWith("num(\"") && formulaStr.endsWith("\")"))
		{
			final String strAttName = FeatBshTool.getStrAttName(formulaStr);
			if (strAttName.contains("\""))
			{
				//do nothing
			}
			else
			{
				return new FeatBshObjectBuilder()
				{
					@Override
					public Object getObject()
					{
						try
						{
							// The double is boxed, so callers receive a Double; the fallback 0.0
							// keeps that type.
							return num(strAttName);
						}
						catch (final Exception e)
						{
							Assert.shouldNeverReachHere();
							return 0.0;
						}
					}
				};
			}
		}
		if (formulaStr.startsWith("val(\"") && formulaStr.endsWith("\")"))
		{
			final String strAttName = FeatBshTool.getStrAttName(formulaStr);
			if (strAttName.contains("\""))
			{
				//do nothing
			}
			else
			{
				return new FeatBshObjectBuilder()
				{
					@Override
					public Object getObject()
					{
						return val(strAttName);
					}
				};
			}
		}

		//otherwise create a bsh instance
		final bsh.Interpreter bshInterpreter = new bsh.Interpreter();
		// The formula becomes the return expression of getObject, so it must be a single Java
		// expression.
		final IFeatBshObjectBuilder OB = (IFeatBshObjectBuilder)bshInterpreter.eval(
				FeatBshTool.getEvalString(
						"FeatBshObjectBuilder",
						"public Object getObject(){return "+formulaStr+";}"
						));
		return OB;
	}
}
