package bank;

public class Address {
  public String street;
  public String city;
}
