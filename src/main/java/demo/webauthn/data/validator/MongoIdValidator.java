/*
 * Accepts a string only if the BSON ObjectId constructor accepts it, that is 24 hexadecimal
 * characters. Whatever the constructor throws is caught and answered with false.
 */
package demo.webauthn.data.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.bson.types.ObjectId;

public class MongoIdValidator implements ConstraintValidator<IsMongoId, String> {

    @Override
    public void initialize(IsMongoId parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            new ObjectId(value);
            return true;
        } catch (Exception iae) {
            return false;// catch the exception, return false.
        }
    }
}
