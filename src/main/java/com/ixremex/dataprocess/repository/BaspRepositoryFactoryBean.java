/*
 * Spring Data JPA repository factory bean that adds nothing of its own: it only hands the
 * repository interface to JpaRepositoryFactoryBean's constructor.
 */
package com.ixremex.dataprocess.repository;

import java.io.Serializable;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.Repository;

/**
 * 项目的 JPA 仓库工厂, 仓库以 SimpleJpaRepository 为基础实现.
 */
public class BaspRepositoryFactoryBean<R extends Repository<T, ID>, T, ID extends Serializable>
        extends JpaRepositoryFactoryBean<R, T, ID> {

    public BaspRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }
}
