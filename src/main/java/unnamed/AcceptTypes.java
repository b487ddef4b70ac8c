package unnamed;

public final class AcceptTypes {
}
