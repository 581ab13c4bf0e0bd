package bank;

/**
 * Sample POJO mapped by Teller.hbm.xml.
 */
public class Teller {
  public Long id;
  public String name;
  public int desk;
}
