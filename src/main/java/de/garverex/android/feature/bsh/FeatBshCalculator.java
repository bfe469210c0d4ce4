/*
 * Turns a formula string into an IFeatBshCalculator, trying cheap forms before the BeanShell
 * interpreter. A blank formula yields 0, a plain number yields that constant, and a single
 * num("name") reads the attribute directly. Anything else is compiled by the interpreter as the
 * body of getDouble.
 */
package de.garverex.android.feature.bsh;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.util.Assert;

/**abstract class for formula interfaces 
 * Several functions exists to work with Features, e.g. str returns
 * the attribut with the given name.
 */
public abstract class FeatBshCalculator extends FeatBshTool implements IFeatBshCalculator{
	public abstract double getDouble();


	@SuppressWarnings("unused")
	static IFeatBshCalculator createInstance(final String aFormulaStr)throws bsh.EvalError{
		if(StringUtils.isBlank(aFormulaStr))
		{
			return new FeatBshCalculator()
			{
				@Override
				public double getDouble()
				{
					return 0;
				}
			};
		}
		final String formulaStr = aFormulaStr.trim();

		//try to parse a single double
		try{
			// Succeeds for literals such as 12.5 or 1e3, which yield 12.5 and 1000 without the
			// interpreter.
			final double dblValue = Double.parseDouble(formulaStr);
			return new FeatBshCalculator()
			{
				@Override
				public double getDouble()
				{
					return dblValue;
				}
			};
		}
		catch (final Exception e)
		{}

		//check for simple expression
		if (formulaStr.startsWith("num(\"") && formulaStr.endsWith("\")"))
		{
			final String strAttName = FeatBshTool.getStrAttName(formulaStr);
			// Rules out compound formulas that only look simple: num("a")+num("b") extracts
			// a")+num("b, which contains a quote, so it goes to the interpreter.
			if (!strAttName.contains("\""))
			{
				return new FeatBshCalculator()
				{
					@Override
					public double getDouble()
					{
						try
						{
							return num(strAttName);
						}
						catch (final Exception e)
						{
							Assert.shouldNeverReachHere();
							return 0;
						}
					}
				};
			}
		}

		//try bsh expression
		final bsh.Interpreter bshInterpreter = new bsh.Interpreter();
		// The formula is cast to double inside the generated getDouble, so it must be one Java
		// expression of numeric type.
		final IFeatBshCalculator calculater = (IFeatBshCalculator) bshInterpreter.eval(
				FeatBshTool.getEvalString(
						"FeatBshCalculator",
						"public double getDouble(){return (double)" + formulaStr + ";}"
						));
		return calculater;
	}

}
