/*
 * Holds one device object, set at construction and exposed read-only.
 */
package cn.meltavo.wangcash.vo;

public class Termination {
  private Object device;
  public Termination(Object param){
	  this.device = param;
  }
  public Object getDevice(){
	  return this.device;
  }
}
