<?xml version="1.0" encoding="UTF-8"?>
<!-- Веб-страница абонента модуля MPS: платежи договора за месяц и номер MPS (данные ActionMPS). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
	<xsl:param name="module"/>
	<xsl:param name="mid"/>

	<xsl:template match="/data">
		<div class="mps">
			<h2>Платежные системы</h2>
			<xsl:for-each select="error">
				<p class="error"><xsl:value-of select="."/></p>
			</xsl:for-each>
			<form method="get" action="webexecuter">
				<input type="hidden" name="action" value="MPS"/>
				<input type="hidden" name="module" value="{$module}"/>
				<input type="hidden" name="mid" value="{$mid}"/>
				<select name="month">
					<xsl:call-template name="month">
						<xsl:with-param name="m" select="1"/>
					</xsl:call-template>
				</select>
				<select name="year">
					<xsl:for-each select="date/year">
						<option value="{@value}">
							<xsl:if test="@value = ../@year"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
							<xsl:value-of select="@value"/>
						</option>
					</xsl:for-each>
				</select>
				<input type="submit" value="Показать"/>
			</form>
			<table border="1">
				<tr><th>Время</th><th>Сумма</th><th>Статус</th><th>Комментарий</th></tr>
				<xsl:for-each select="payments/payment">
					<tr>
						<td><xsl:value-of select="@time"/></td>
						<td><xsl:value-of select="@summ"/></td>
						<td>
							<xsl:choose>
								<xsl:when test="@status = 1">проведен</xsl:when>
								<xsl:otherwise>отменен</xsl:otherwise>
							</xsl:choose>
						</td>
						<td><xsl:value-of select="@comment"/></td>
					</tr>
				</xsl:for-each>
			</table>
			<p>Номер MPS: <span class="login"><xsl:value-of select="login/@login"/></span></p>
			<xsl:if test="@mps_login = 1">
				<form method="get" action="webexecuter">
					<input type="hidden" name="action" value="MPS"/>
					<input type="hidden" name="module" value="{$module}"/>
					<input type="hidden" name="mid" value="{$mid}"/>
					<input type="text" name="login" value="{login/@login}"/>
					<input type="submit" value="Установить номер"/>
				</form>
			</xsl:if>
		</div>
	</xsl:template>

	<xsl:template name="month">
		<xsl:param name="m"/>
		<option value="{$m}">
			<xsl:if test="$m = /data/date/@month"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
			<xsl:value-of select="$m"/>
		</option>
		<xsl:if test="$m &lt; 12">
			<xsl:call-template name="month">
				<xsl:with-param name="m" select="$m + 1"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
