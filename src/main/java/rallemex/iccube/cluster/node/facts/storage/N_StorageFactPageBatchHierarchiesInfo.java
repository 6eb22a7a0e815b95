/*
 * Holds one batch of fact rows: one member column per hierarchy index, the measure members, one
 * Object[] of measures per row, and the hierarchies that need indexing. createTasks turns this
 * batch into page tasks. It adds one task per base hierarchy to index, then one per other indexing
 * hierarchy that has a column and is not already covered, and last a task flagged false with
 * hierarchies.length as its index. Every task receives this object, so tasks read columns and
 * measures through it.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchHierarchiesInfoI;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTaskI;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class N_StorageFactPageBatchHierarchiesInfo implements N_FactPageBatchHierarchiesInfoI {

	private final List<Integer> indexingBaseHierarchyIndices;

	private final List<Integer> indexingHierarchyIndices;

	private final N_StorageFactPageBatchMemberColumn[] hierarchies;

	private final OlapMeasureMember[] measureMembers;

	private final List<Object[]> measures;

	public N_StorageFactPageBatchHierarchiesInfo(Set<Integer> indexingBaseHierarchyIndices, List<Integer> indexingHierarchyIndices, S_FactPageRef factPageRef, N_StorageFactPageBatchMemberColumn[] hierarchies, OlapMeasureMember[] measureMembers, List<Object[]> measures) {
		// Sorting makes base tasks come out in ascending hierarchy order whatever the set's
		// iteration order is. toList returns an unmodifiable list.
		this.indexingBaseHierarchyIndices = indexingBaseHierarchyIndices.stream().sorted().toList();
		this.indexingHierarchyIndices = indexingHierarchyIndices;
		this.hierarchies = hierarchies;
		this.measureMembers = measureMembers;
		this.measures = measures;
	}

	public int getBatchRowCount() {
		return measures.size();
	}

	public N_StorageFactPageBatchMemberColumn getHierarchy(int hierarchyIndex) {
		return hierarchies[hierarchyIndex];
	}

	public OlapMeasureMember[] getMeasureMembers() {
		return measureMembers;
	}

	public List<Object[]> getMeasures() {
		return measures;
	}

	@Override
	public List<N_FactPageTaskI> createTasks(N_FactPage page) {
		List<N_FactPageTaskI> tasks = new ArrayList<>();
		Set<Integer> baseHierarchyIndices = new HashSet<>();
		int indexingBaseHierarchyIndicesCount = indexingBaseHierarchyIndices.size();
		for(int ii = 0;ii < indexingBaseHierarchyIndicesCount; ii++) {
			int hierarchyIdx = indexingBaseHierarchyIndices.get(ii);
			N_StorageFactPageBatchMemberColumn hierarchy = hierarchies[hierarchyIdx];
			// A base hierarchy to index must have a column. A null slot throws, and an index past
			// the array throws ArrayIndexOutOfBoundsException.
			if(hierarchy == null){
				throw new RuntimeException("internal error: unexpected missing hierarchy [" + hierarchyIdx + "]");
			}
			tasks.add(new N_StorageFactPageTask(page, this, true, hierarchy.getHierarchy(), hierarchyIdx, false));
			baseHierarchyIndices.add(hierarchyIdx);
		}
		int indexingHierarchyIndicesCount = indexingHierarchyIndices.size();
		for(int ii = 0; ii < indexingHierarchyIndicesCount; ii++) {
			int hierarchyIdx = indexingHierarchyIndices.get(ii);
			// Example: with base {1, 3}, indexing [1, 2, 5] and 4 columns, tasks are made for 1, 3
			// and then 2. Index 1 is skipped as already done, and 5 is skipped as beyond the
			// columns.
			if(baseHierarchyIndices.contains(hierarchyIdx)){
				continue; // already created
			}
			if(hierarchyIdx >= hierarchies.length) {
				continue; // no column for this hierarchy
			}
			// Unlike base tasks, these tasks get a null hierarchy and true as the last flag.
			tasks.add(new N_StorageFactPageTask(page, this, true, null, hierarchyIdx, true));
		}
		// This task is always added, even when no hierarchy needs indexing, so the list is never
		// empty.
		tasks.add(new N_StorageFactPageTask(page, this, false, null, hierarchies.length, false));
		return tasks;
	}

}
