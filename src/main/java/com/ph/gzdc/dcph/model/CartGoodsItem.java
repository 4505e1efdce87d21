/*
 * Cart line item holding supplier, cart and goods ids, display text, image address, unit price and
 * quantity. Only the selection flag and the quantity have setters, so those are the two values
 * that can change after construction; everything else is fixed by the constructor.
 */
package com.ph.gzdc.dcph.model;

import java.io.Serializable;

/**
 * 购物车商品项
 */
public class CartGoodsItem implements Serializable {

	private static final long serialVersionUID = 696141565;
	/**
	 * Defaults to false, but the constructor always overwrites it with its argument.
	 */
	boolean isSelected = false;
	String supplierdId;// 供应商id
	String id;// 购物车id
	String goodsId;// 商品id
	String title;// 商品标题（名称）
	String detail;// 商品描述
	String color;// 颜色
	String size;// 尺寸
	String imgUrl;// 图片地址
	double price;// 价格
	int num;// 数量
	

	public CartGoodsItem(String supplierdId, boolean isSelected, String id,
                         String goodsId, String title, String detail, String color,
                         String size, String imgUrl, double price, int num) {
		super();
		this.supplierdId = supplierdId;
		this.isSelected = isSelected;
		this.id = id;
		this.goodsId = goodsId;
		this.title = title;
		this.detail = detail;
		this.color = color;
		this.size = size;
		this.imgUrl = imgUrl;
		this.price = price;
		this.num = num;
		}

	public String getSupplierdId() {
		return supplierdId;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public String getId() {
		return id;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public String getColor() {
		return color;
	}

	public String getSize() {
		return size;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public double getPrice() {
		return price;
	}

	public int getNum() {
		return num;
	}

	/**
	 * The value is stored as given; no range check is made, so zero or negative counts pass
	 * through.
	 */
	public void setNum(int num) {
		this.num = num;
	}
}
