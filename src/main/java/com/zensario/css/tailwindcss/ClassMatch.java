package com.zensario.css.tailwindcss;

/**
 * 주어진 CSS 클래스와 관련된 변수 정보를 담는 클래스입니다.
 * 이 클래스는 클래스의 변수 키, 타입 및 색상 이름을 포함하여
 * 다양한 CSS 속성에 대한 정보를 캡슐화합니다.
 */
final class ClassMatch {
    /** 변수 키 
     */
    final String key; // 변수 키 (매핑 파일의 클래스 키)
    
    /** 변수의 타입 
    */
    final VariableType type; // 변수 타입 (예: NUMBER, PERCENTAGE 등)
    
    /** 색상 이름 
    */
    String colorName; // 색상 이름 (예: "red")

    /**
     * ClassMatch 생성자.
     * 
     * @param key 변수 키
     * @param type 변수 타입
     */
    ClassMatch(String key, VariableType type) {
    	// The key is the mapping-cache key; colorName stays null with this constructor.
    	this.key = key;
        this.type = type;
    }

    /**
     * ClassMatch 생성자.
     * 
     * @param key 변수 키
     * @param colorName 변수 색상명
     * @param type 변수 타입
     */
    ClassMatch(String key, String colorName, VariableType type) {
        // colorName is the theme color used in var(--color-name); null means none was found.
        this.key = key;
        this.colorName = colorName;
        this.type = type;
    }
}
