<%@ page contentType="text/html; charset=UTF-8" import="org.jasig.cas.client.util.AbstractCasFilter, org.jasig.cas.client.validation.Assertion" %>
<% Assertion assertion = (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION); %>
<html><body>
<p>User: <%= assertion == null ? "" : assertion.getPrincipal().getName() %></p>
<p>User id: <%= session.getAttribute("__com.sf.framework.server.core.USER_ID_KEY__") %></p>
</body></html>
