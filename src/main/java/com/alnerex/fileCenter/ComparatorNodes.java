/*
 * Orders nodes by update time, oldest first; a pair with either argument null compares as equal,
 * and a non-Node argument fails at the cast.
 */
package com.alnerex.fileCenter;

import com.alnerex.fileCenter.model.Node;

import java.util.Comparator;

public class ComparatorNodes implements Comparator{
	  public int compare(Object object1, Object object2) {// 实现接口中的方法  
		  int flag = 0;  
		  if(object1!=null && object2 !=null)
		  {
			  Node p1 = (Node) object1; // 强制转换  
			  Node p2 = (Node) object2;  
	          
			  flag = p1.getUpdateTime().compareTo(p2.getUpdateTime());  
		  }
		  
		  return flag;
	  } 
}
