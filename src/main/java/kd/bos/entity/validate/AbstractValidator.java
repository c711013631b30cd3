package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractValidator {

    /**
     * Checks the data entities and returns one message for each that fails, none when all pass.
     */
    public abstract List<String> validate(DynamicObject... dataEntities);
}
