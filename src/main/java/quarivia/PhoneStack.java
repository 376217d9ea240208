package quarivia;

// The SDK's name for the stack: the same phone as the window, driven through PhoneFacade.
public class PhoneStack extends QuariVia {
}
