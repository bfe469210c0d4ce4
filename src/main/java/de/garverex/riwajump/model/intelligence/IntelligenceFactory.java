/*
 * Registry that builds a JumpModelIntelligence for a model, keyed by model class. A registration
 * stores a factory for a class; createModelIntelligence looks up the model's runtime class,
 * delegates to that factory and returns null when none is registered. register and
 * registerWithContext wrap a function in one of two private subclasses: the first ignores the
 * context argument, the second passes it on.
 */
package de.garverex.riwajump.model.intelligence;

import de.garverex.riwajump.model.JumpModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public abstract class IntelligenceFactory {

	/**
	 * Keyed by exact class, so a subclass model does not find its parent's entry; registering a
	 * class again replaces the earlier factory.
	 */
	private static final Map<Class<?>, IntelligenceFactory> factories = new HashMap<>();

	public static JumpModelIntelligence createModelIntelligence(JumpModel model, Object context) {
		IntelligenceFactory factory = factories.get(model.getClass());
		if (factory == null) {
			return null;
		}
		return factory.createIntelligence(model, context);
	}

	protected abstract JumpModelIntelligence createIntelligence(JumpModel model, Object context);

	public static <T extends JumpModel> void register(Class<T> modelClass, Function<T, JumpModelIntelligence> intelligenceSupplier) {
		IntelligenceFactory.registerFactory(modelClass, new DefaultIntelligenceFactory<>(intelligenceSupplier));
	}

	public static <T extends JumpModel> void registerFactory(Class<T> modelClass, IntelligenceFactory factory) {
		factories.put(modelClass, factory);
	}

	public static <T extends JumpModel, U> void registerWithContext(Class<T> modelClass, BiFunction<T, U, JumpModelIntelligence> intelligenceSupplier) {
		IntelligenceFactory.registerFactory(modelClass, new DefaultWithContextIntelligenceFactory<>(intelligenceSupplier));
	}

	private static class DefaultIntelligenceFactory<T extends JumpModel> extends IntelligenceFactory {

		private final Function<T, JumpModelIntelligence> intelligenceSupplier;

		public DefaultIntelligenceFactory(Function<T, JumpModelIntelligence> intelligenceSupplier) {
			this.intelligenceSupplier = intelligenceSupplier;
		}

		@Override
		protected JumpModelIntelligence createIntelligence(JumpModel model, Object context) {
			// Unchecked cast; because lookup used the exact runtime class registered for T, the
			// model reaching here is a T.
			return intelligenceSupplier.apply((T) model);
		}
	}

	private static class DefaultWithContextIntelligenceFactory<T extends JumpModel, U> extends IntelligenceFactory {

		private final BiFunction<T, U, JumpModelIntelligence> intelligenceSupplier;

		public DefaultWithContextIntelligenceFactory(BiFunction<T, U, JumpModelIntelligence> intelligenceSupplier) {
			this.intelligenceSupplier = intelligenceSupplier;
		}

		@Override
		protected JumpModelIntelligence createIntelligence(JumpModel model, Object context) {
			// The context is handed on as given, cast to U without any runtime check.
			return intelligenceSupplier.apply((T) model, (U) context);
		}
	}

}
