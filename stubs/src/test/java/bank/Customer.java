package bank;

import java.util.List;
import java.util.Map;

/**
 * Sample POJO of the README commands and the schema builder tests.
 */
public class Customer {
  public String name;
  public List<Account> accounts;
  public Map<String, Address> addresses;
}
