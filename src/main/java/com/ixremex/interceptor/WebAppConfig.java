package com.ixremex.interceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class WebAppConfig extends WebMvcConfigurerAdapter {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Every request path goes through UserInfoInterceptor, created here with new rather than
		// as a bean.
		registry.addInterceptor(new UserInfoInterceptor()).addPathPatterns("/**");
		super.addInterceptors(registry);
	}

}
