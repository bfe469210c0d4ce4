/*
 * Keeps one compiled formula object per formula string and kind (string, number, object) in a
 * process-wide singleton, and evaluates a formula for a given feature. Each evaluate method
 * rejects a blank formula, then fetches or builds the cached object. Under that kind's lock it
 * sets the feature and reads the result. The cached objects hold the current feature as state, so
 * the lock keeps two threads from using the same kind at once; building a new entry takes the same
 * lock.
 */
package de.garverex.android.feature.bsh;

import logging.Logger;

import de.garverex.android.feature.Feature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Caches formula evaluators and evaluates them for features.
 *
 */
public class FeatBshCache
{
	private final Map<String, IFeatBshStringBuilder> stringBuilders;
	private final Map<String, IFeatBshCalculator> calculators;
	private final Map<String, IFeatBshObjectBuilder> objectBuilders;
	/**
	 * One lock per kind guards both the creation of new entries and every setFeature-then-read
	 * sequence for that kind, so evaluations of different kinds can run in parallel.
	 */
	private final Lock calculatorLock = new ReentrantLock();
	private final Lock stringBuilderLock = new ReentrantLock();
	private final Lock objectBuilderLock = new ReentrantLock();


	/**
	 * The arguments are the initial map capacities for string builders, calculators and object
	 * builders.
	 */
	private static final FeatBshCache INSTANCE = new FeatBshCache(9, 12, 3);

	private FeatBshCache(final int stringBuilderInitialsize, final int calculatorsInitialsize, int ObjectBuilderInitialsize)
	{
		// Initial capacity, load factor 0.75 and a concurrency level of 1; writers are already
		// serialized by the matching lock.
		this.stringBuilders = new ConcurrentHashMap<String, IFeatBshStringBuilder>(stringBuilderInitialsize,
		    0.75f,
		    1);

		this.calculators = new ConcurrentHashMap<String, IFeatBshCalculator>(calculatorsInitialsize,
			    0.75f,
			    1);

		this.objectBuilders = new ConcurrentHashMap<String, IFeatBshObjectBuilder>(ObjectBuilderInitialsize,
			    0.75f,
			    1);
	}

	public static FeatBshCache getInstance()
	{
		return INSTANCE;
	}

	private IFeatBshObjectBuilder getObjectBuilder(final String aFormula)
	{
		// Lock-free fast path: a formula that is already compiled is returned without touching the
		// lock.
		final IFeatBshObjectBuilder objBuilder = this.objectBuilders.get(aFormula);
		if(objBuilder!=null)
		{
			return objBuilder;
		}

		try
		{
			this.objectBuilderLock.lock();

			// Checked again under the lock because another thread may have built the entry between
			// the first lookup and taking the lock.
			final IFeatBshObjectBuilder cachedObjBuilder = this.objectBuilders.get(aFormula);
			if(cachedObjBuilder!=null)
			{
				return cachedObjBuilder;
			}

			IFeatBshObjectBuilder newObjBuilder;
			try
			{
				newObjBuilder = FeatBshObjectBuilder.createInstance(aFormula);
			}
			catch(final Exception e)
			{
				Logger.error("Error creating bshobjectbuilder for: " + aFormula + " " + e.getMessage());
				// Nothing is cached on failure, so a formula that cannot be built is attempted
				// again on every call, and each caller gets null.
				return null;
			}
			// Each cached object gets its own FeatBshTool. This must happen before the object is
			// put into the map, because interpreter-built formulas forward setFeature and every
			// function to this tool; the hand-built ones ignore the call.
			newObjBuilder.setFeatBshTool(new FeatBshTool());
			this.objectBuilders.put(aFormula, newObjBuilder);
			return newObjBuilder;
		}
		finally
		{
			this.objectBuilderLock.unlock();
		}
	}


	private IFeatBshStringBuilder getStringBuilder(final String aFormula)
	{
		final IFeatBshStringBuilder strBuilder = this.stringBuilders.get(aFormula);
		if(strBuilder!=null)
		{
			return strBuilder;
		}

		try
		{
			this.stringBuilderLock.lock();

			final IFeatBshStringBuilder cachedStrBuilder = this.stringBuilders.get(aFormula);
			if(cachedStrBuilder!=null)
			{
				return cachedStrBuilder;
			}

			IFeatBshStringBuilder newStrBuilder;
			try
			{
				newStrBuilder = FeatBshStringBuilder.createInstance(aFormula);
			}
			catch(final Exception e)
			{
				Logger.error("Error creating bshstringbuilder for: " + aFormula + " " + e.getMessage());
				return null;
			}
			newStrBuilder.setFeatBshTool(new FeatBshTool());
			this.stringBuilders.put(aFormula, newStrBuilder);
			return newStrBuilder;
		}
		finally
		{
			this.stringBuilderLock.unlock();
		}
	}


	private IFeatBshCalculator getCalculator(final String aFormula)
	{
		final IFeatBshCalculator calculator = this.calculators.get(aFormula);
		if(calculator!=null)
		{
			return calculator;
		}

		try
		{
			this.calculatorLock.lock();

			final IFeatBshCalculator cachedCalculator = this.calculators.get(aFormula);
			if(cachedCalculator!=null)
			{
				return cachedCalculator;
			}

			IFeatBshCalculator newCalculator;
			try
			{
				newCalculator = FeatBshCalculator.createInstance(aFormula);
			}
			catch(final Exception e)
			{
				Logger.error("Error creating bshcalculator for: " + aFormula + " " + e.getMessage());
				return null;
			}
			newCalculator.setFeatBshTool(new FeatBshTool());
			this.calculators.put(aFormula, newCalculator);
			return newCalculator;
		}
		finally
		{
			this.calculatorLock.unlock();
		}
	}


	public String evaluateString(final String aFormula, final Feature aFeature, final String aDefaultValue)
	{
		// Null or whitespace-only formulas never reach the cache: "  " returns aDefaultValue
		// directly.
		if((aFormula == null) || (aFormula.trim().length() == 0))
		{
			return aDefaultValue;
		}

		final IFeatBshStringBuilder strBuilder = this.getStringBuilder(aFormula);
		if(strBuilder==null)
		{
			// Also reached when the formula could not be built, for example because the
			// interpreter rejected it.
			return aDefaultValue;
		}

		try
		{
			// The builder keeps the feature until the next setFeature, so setting it and reading
			// the result must happen within one lock hold.
			this.stringBuilderLock.lock();
			strBuilder.setFeature(aFeature);
			return strBuilder.getString();
		}
		finally
		{
			this.stringBuilderLock.unlock();
		}
	}



	/**
	 * Follows the same flow as evaluateString, using the object builders and their lock. The
	 * result may be of any type, for example a Double for a num formula.
	 */
	public Object evaluateObject(final String aFormula, final Feature aFeature, final Object aDefaultValue)
	{
		if((aFormula == null) || (aFormula.trim().length() == 0))
		{
			return aDefaultValue;
		}

		final IFeatBshObjectBuilder objBuilder= this.getObjectBuilder(aFormula);
		if(objBuilder==null)
			return aDefaultValue;

		try
		{
			this.objectBuilderLock.lock();
			objBuilder.setFeature(aFeature);
			return objBuilder.getObject();
		}
		finally
		{
			this.objectBuilderLock.unlock();
		}
	}


	/**
	 * Follows the same flow using the calculators and their lock; only a blank or unbuildable
	 * formula yields aDefaultValue.
	 */
	public double evaluateDouble(final String aFormula, final Feature aFeature, final double aDefaultValue)
	{
		if((aFormula == null) || (aFormula.trim().length() == 0))
		{
			return aDefaultValue;
		}

		final IFeatBshCalculator calculator = this.getCalculator(aFormula);
		if(calculator==null)
		{
			return aDefaultValue;
		}

		try
		{
			this.calculatorLock.lock();
			calculator.setFeature(aFeature);
			return calculator.getDouble();
		}
		finally
		{
			this.calculatorLock.unlock();
		}
	}

}
