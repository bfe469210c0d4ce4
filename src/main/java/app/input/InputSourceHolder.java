/*
 * Keeps the current input-source code in the state field. The constructor stores the initial code
 * wrapped as an InputSource, getSource unwraps the stored value, and setSource replaces it with a
 * new wrapper.
 */
package app.input;

import S.o1_2;
import S.r0_2;

import t5.l_2;

import u5.h_2;

public final class InputSourceHolder implements InputSourceProvider {
    private final l_2<InputSource, Boolean> validator;
    private final r0_2 state;

    public InputSourceHolder(int source, l_2 validator, h_2 marker) {
        this(source, validator);
    }

    private InputSourceHolder(int source, l_2<? super InputSource, Boolean> validator) {
        this.validator = (l_2<InputSource, Boolean>) validator;
        this.state = o1_2.h(InputSource.of(source), null, 2, null);
    }

    @Override
    public int getSource() {
        return ((InputSource) this.state.getValue()).getValue();
    }

    public void setSource(int source) {
        this.state.setValue(InputSource.of(source));
    }
}
