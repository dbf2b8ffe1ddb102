package seltevo.billing.server.mps.bean;

import java.util.ArrayList;
import java.util.List;

public class ProcessRegister {
	private List<MPSPayment> list0 = new ArrayList<>();
	private List<MPSPayment> list1 = new ArrayList<>();
	private List<MPSPayment> list2 = new ArrayList<>();
	private List<MPSPayment> list3 = new ArrayList<>();
	
	public List<MPSPayment> getList0() {
		return list0;
	}
	public void setList0(List<MPSPayment> list0) {
		this.list0 = list0;
	}
	public List<MPSPayment> getList1() {
		return list1;
	}
	public void setList1(List<MPSPayment> list1) {
		this.list1 = list1;
	}
	public List<MPSPayment> getList2() {
		return list2;
	}
	public void setList2(List<MPSPayment> list2) {
		this.list2 = list2;
	}
	public List<MPSPayment> getList3() {
		return list3;
	}
	public void setList3(List<MPSPayment> list3) {
		this.list3 = list3;
	}
}
