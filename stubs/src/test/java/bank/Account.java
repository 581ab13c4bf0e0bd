package bank;

public class Account {
  public String number;
  public double balance;
  public Customer owner;
}
