<%@ page contentType="text/html; charset=UTF-8" import="org.jasig.cas.client.validation.Assertion" %>
<% Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_"); %>
<html><body>
<p>User: <%= assertion == null ? "" : assertion.getPrincipal().getName() %></p>
<p>User id: <%= session.getAttribute("__com.sf.framework.server.core.USER_ID_KEY__") %></p>
</body></html>
