package kd.bos.entity.validate;

import java.util.List;

/**
 * A field that checks its own values.
 */
public interface IValidatorHanlder {

    IValueComparator getValueComparator();

    List<AbstractValidator> getValidators();
}
