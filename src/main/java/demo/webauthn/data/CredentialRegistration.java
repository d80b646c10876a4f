package demo.webauthn.data;

/** The element type of the registration cache in MongoDBRegistrationStorage. */
public final class CredentialRegistration {
}
