/*
 * Returns a fixed catalogue of fifteen well-known math and physics equations as JSON, each with
 * Korean and English names and a LaTeX source string. After building the list it adds a "name"
 * field to each entry, chosen by the user's locale language, so clients can show one label without
 * picking a language themselves.
 */
package com.zensario.chart.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;

public class MathController extends BaseController {

	/**
	 * Each entry gets the keys ko, en and latex; the list is rebuilt on every call and keeps
	 * insertion order, grouped by subject.
	 */
	public JsonArray getEquations(User user) {
		JsonArray list = new JsonArray();
		// 1. 대수학 (Algebra)
		list.addObject(eq -> {
			eq.putString("ko", "이차방정식의 근의 공식");
			eq.putString("en", "Quadratic Formula");
			// Backslashes are doubled for Java, so "\\frac" reaches the client as \frac.
			eq.putString("latex", "x = \\frac{-b \\pm \\sqrt{b^2 - 4ac}}{2a}");
		});
		list.addObject(eq -> {
			eq.putString("ko", "로그의 성질");
			eq.putString("en", "Logarithm Properties");
			eq.putString("latex", "\\log_a M^n = n \\log_a M");
		});
		list.addObject(eq -> {
			eq.putString("ko", "피타고라스 정리");
			eq.putString("en", "Pythagorean Theorem");
			eq.putString("latex", "a^2 + b^2 = c^2");
		});

		// 2. 미적분 (Calculus)
		list.addObject(eq -> {
			eq.putString("ko", "미분계수의 정의");
			eq.putString("en", "Definition of Derivative");
			eq.putString("latex", "f'(a) = \\lim_{h \\to 0} \\frac{f(a+h) - f(a)}{h}");
		});
		list.addObject(eq -> {
			eq.putString("ko", "가우스 적분");
			eq.putString("en", "Gaussian Integral");
			eq.putString("latex", "\\int_{-\\infty}^{\\infty} e^{-x^2} dx = \\sqrt{\\pi}");
		});
		list.addObject(eq -> {
			eq.putString("ko", "미적분학의 기본 정리");
			eq.putString("en", "Fundamental Theorem of Calculus");
			eq.putString("latex", "\\int_a^b f(x)dx = F(b) - F(a)");
		});

		// 3. 선형대수 (Linear Algebra)
		list.addObject(eq -> {
			eq.putString("ko", "2x2 행렬");
			eq.putString("en", "2x2 Matrix");
			// The four backslashes become two in the string, which is the LaTeX row break between
			// "a & b" and "c & d".
			eq.putString("latex", "A = \\begin{pmatrix} a & b \\\\ c & d \\end{pmatrix}");
		});
		list.addObject(eq -> {
			eq.putString("ko", "벡터의 내적");
			eq.putString("en", "Dot Product");
			eq.putString("latex", "\\mathbf{a} \\cdot \\mathbf{b} = |\\mathbf{a}||\\mathbf{b}|\\cos\\theta");
		});
		list.addObject(eq -> {
			eq.putString("ko", "행렬식");
			eq.putString("en", "Determinant");
			eq.putString("latex", "\\det(A) = ad - bc");
		});

		// 4. 해석학 (Analysis)
		list.addObject(eq -> {
			eq.putString("ko", "바젤 문제 / 급수");
			eq.putString("en", "Basel Problem / Series");
			eq.putString("latex", "\\sum_{n=1}^{\\infty} \\frac{1}{n^2} = \\frac{\\pi^2}{6}");
		});
		list.addObject(eq -> {
			eq.putString("ko", "자연상수 e의 정의");
			eq.putString("en", "Definition of e");
			eq.putString("latex", "\\lim_{n \\to \\infty} \\left(1 + \\frac{1}{n}\\right)^n = e");
		});
		list.addObject(eq -> {
			eq.putString("ko", "오일러 항등식");
			eq.putString("en", "Euler's Identity");
			eq.putString("latex", "e^{i\\pi} + 1 = 0");
		});

		// 5. 물리학 (Physics)
		list.addObject(eq -> {
			eq.putString("ko", "질량-에너지 등가 원리");
			eq.putString("en", "Mass-Energy Equivalence");
			eq.putString("latex", "E = mc^2");
		});
		list.addObject(eq -> {
			eq.putString("ko", "슈뢰딩거 방정식");
			eq.putString("en", "Schrödinger Equation");
			eq.putString("latex", "i\\hbar \\frac{\\partial}{\\partial t}\\Psi = \\hat{H}\\Psi");
		});
		list.addObject(eq -> {
			eq.putString("ko", "가우스 법칙");
			eq.putString("en", "Gauss's Law");
			eq.putString("latex", "\\nabla \\cdot \\mathbf{E} = \\frac{\\rho}{\\varepsilon_0}");
		});

		// Only a language of exactly "ko" selects Korean; a Korean-Korea locale yields "ko", while
		// Japanese or French fall back to "en".
		String locale = "ko".equals(user.getLocale().getLanguage())? "ko": "en";
		list.forEachObject(eq -> {
			// Copies the chosen label into "name" and leaves ko and en in place.
			eq.putString("name", eq.getString(locale));
		});
		return list;
	}
}
